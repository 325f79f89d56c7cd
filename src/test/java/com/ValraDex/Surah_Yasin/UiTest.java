/*
 * Robolectric tests that open the app through its package launch intent and then move between
 * screens by following intents. The screens are the audio home screen, the HTML "About" screen,
 * the podcast list and an episode screen. Menu choices go through AndroidHost's chooseFromMenu,
 * and the intent it returns is used to build the next activity, so navigation is checked by
 * following intents the screens actually produce. Services are registered on the host with
 * bindable before a screen that uses them is built, and host.run is called after setup. Shared
 * helpers find the toolbar, pick out its Up arrow and read the titles of the visible rows.
 */
package com.ValraDex.Surah_Yasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit 4 makes a new test instance for each test method, so the registrations made on this
	 * host do not carry over between tests.
	 */
	private final AndroidHost host = new AndroidHost();

	/** The launcher intent opens the audio screen with its title, colours, rows and controls. */
	@Test
	public void launcherShowsTitleRowsAndControls() {
		final Audio61510 activity = openLauncher();

		assertEquals("Surah Yasin Audio", toolbar(activity).getTitle().toString());
		// The home screen has no parent to go up to.
		assertNull(upButton(activity));
		// The controls take the toolbar theme's colour.
		assertEquals(app.getResources().getColor(R.color.primary),
				((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());

		// The rows must match the string array in the same order. The list holds only laid-out
		// rows, so every title must fit on screen for the lists to be equal.
		final String[] titles = app.getResources().getStringArray(R.array.Audio61510_track_titles);
		assertEquals(Arrays.asList(titles), rowTitles(activity));

		// isShown is true only when the view and all of its ancestors are visible.
		for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar,
				R.id.indicator_shuffle, R.id.indicator_repeat }) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}

	/** The launcher's menu opens the HTML screen, whose menu opens the other root screens and whose Up opens home. */
	@Test
	public void htmlScreenOpensFromTheLauncherMenuAndGoesUpToHome() {
		final Html26282 activity = Robolectric.buildActivity(Html26282.class,
				host.chooseFromMenu(openLauncher(), "About")).setup().get();

		assertEquals("About", toolbar(activity).getTitle().toString());
		assertEquals(Podcast20893.class.getName(), host.chooseFromMenu(activity, "Podcast").getComponent().getClassName());
		assertEquals(Audio61510.class.getName(), host.chooseFromMenu(activity, "Surah Yasin Audio").getComponent().getClassName());
		assertUpOpens(activity, Audio61510.class.getName());
	}

	/** The launcher's menu opens the podcast screen; a tapped episode's screen goes up to it. */
	@Test
	public void episodeScreenGoesUpToPodcast() {
		// The cache service is registered before the podcast screen is built, in the same way
		// openLauncher registers the audio service.
		host.bindable(AudioCacheService.class, "com.ValraDex.Surah_Yasin.AudioCache.action.START");
		final Podcast20893 podcast = Robolectric.buildActivity(Podcast20893.class,
				host.chooseFromMenu(openLauncher(), "Podcast")).setup().get();
		assertEquals(Html26282.class.getName(), host.chooseFromMenu(podcast, "About").getComponent().getClassName());

		((RecyclerView) podcast.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		final Podcast20893_Episode activity = Robolectric.buildActivity(Podcast20893_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		host.run();

		assertEquals("Podcast", toolbar(activity).getTitle().toString());
		assertUpOpens(activity, "com.ValraDex.Surah_Yasin.Podcast20893");
	}

	private Audio61510 openLauncher() {
		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START",
				"com.ValraDex.Surah_Yasin.audio.action.PLAY");
		// The launch intent is resolved from the manifest. Checking its component confirms that
		// Audio61510 is the launcher before it is built.
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Audio61510.class.getName(), intent.getComponent().getClassName());
		final Audio61510 activity = Robolectric.buildActivity(Audio61510.class, intent).setup().get();
		host.run();
		return activity;
	}

	private static Toolbar toolbar(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}

	/** The toolbar's Up arrow, or null when it shows none. */
	private static ImageButton upButton(Activity activity) {
		final Toolbar toolbar = toolbar(activity);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			// The Up arrow is recognised as a shown ImageButton whose drawable is the same object
			// as the toolbar's navigation icon. An equal but separate drawable instance would not
			// match.
			if (child instanceof ImageButton && child.isShown()
					&& ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
				return (ImageButton) child;
			}
		}
		return null;
	}

	private static void assertUpOpens(Activity activity, String parentClassName) {
		// If the screen shows no Up arrow, this call throws a NullPointerException.
		upButton(activity).performClick();
		assertEquals(parentClassName,
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Up must also close the current screen, not only start its parent.
		assertTrue(activity.isFinishing());
	}

	private static List<String> rowTitles(Activity activity) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		final List<String> titles = new ArrayList<>();
		// getChildCount counts only the rows the RecyclerView has laid out, not every adapter
		// item.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_row_title))
					.getText().toString());
		}
		return titles;
	}
}
