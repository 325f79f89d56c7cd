package com.ValraDex.Surah_Yasin;

import android.content.Context;

/**
 * The app's own theme and name.
 */
public final class AppResources {

    private AppResources() { }

    /**
     * @return the theme the manifest gives the app.
     */
    public static int getDefaultTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * @param theme The screen's theme; the name is the same in every theme.
     * @return the app's name, as the launcher shows it.
     */
    public static String getAppName(Context context, int theme) {
        return context.getString(R.string.app_name);
    }
}
