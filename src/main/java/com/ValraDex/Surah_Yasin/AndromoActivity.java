package com.ValraDex.Surah_Yasin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar with an
 * Up button when a parent screen is reachable, and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ReachabilityChecker {
        /**
         * @param navigationStyle The app's navigation style; in "material" style Up leads to the
         *                        parent screen.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity &&
                    ((AndromoActivity) activity).getParentClassName() != null;
        }
    }

    /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, in the app's package, of the screens a parent is chosen from. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // The ads are loaded again once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Runs after the screen's own onCreate, so the views it inflated take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        int titleTextColor = -1;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarColor = ThemeUtils.getSwatch(this, themeRes);
            titleTextColor = ThemeUtils.getTitleTextColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, titleTextColor);
    }

    /**
     * Receives the toolbar's colour and the text colour on it; -1 when the theme has no toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    /** Loads the screen's ads again into their layouts. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Ends the menu with an entry for each root screen other than this one, which opens it.
     *
     * @param detail Whether the menu belongs to a detail screen; both kinds show the same items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        String[] screens = getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < screens.length; i++) {
            if (!screens[i].equals(getClass().getSimpleName())) {
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, ActivityTitles.forIndex(this, i))
                        .setIntent(screenIntent(screens[i]));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the parent screen, reusing it when it is already in the task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        if (item.getItemId() != android.R.id.home || parent == null) {
            return super.onOptionsItemSelected(item);
        }

        startActivity(screenIntent(parent));
        finish();
        return true;
    }

    /** Opens the app's screen of that class name, reusing it when it is already in the task. */
    private Intent screenIntent(String className) {
        return new Intent().setClassName(this, getPackageName() + "." + className)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The parent is the listed screen whose name this screen's name extends with "_" (Podcast20893
     * for Podcast20893_Episode), else the first listed screen, the app's home.
     *
     * @return the parent's class name, or null when there is none or it is this screen.
     */
    String getParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }

        String self = getClass().getSimpleName();
        String parent = names[0];
        for (String name : names) {
            if (self.startsWith(name + "_")) {
                parent = name;
            }
        }
        return parent.equals(self) ? null : parent;
    }
}
