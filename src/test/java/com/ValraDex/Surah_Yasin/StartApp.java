/*
 * Starts the app the way a launcher would. It resolves the package's MAIN/LAUNCHER activity,
 * builds it under Robolectric with the playback service made bindable, and prints the screen's
 * class, its action bar title and the visible text and buttons of its view tree. It asserts
 * nothing and only writes to standard output.
 */
package com.ValraDex.Surah_Yasin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity is resolved rather than named, so the test follows whichever activity the
		// manifest marks as the launcher.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		// Setting the class name makes the intent explicit, the same as the launcher intent the
		// screen would receive.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

		// Android's part: the playback service the screen binds to.
		final AndroidHost host = new AndroidHost();
		host.bindable(AudioService.class, "com.ValraDex.Surah_Yasin.audio.action.START",
				"com.ValraDex.Surah_Yasin.audio.action.PLAY");

		// The cast is unchecked because the class is loaded by name. resolveActivity returns only
		// activities, so it holds here.
		final Activity activity = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
		host.run();
		// Idling the main looper runs any work the screen posted after setup before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title:  " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		print(activity.findViewById(android.R.id.content), "  ");
	}

	/** Prints the visible texts and buttons of a view tree. */
	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageButton) {
			// Image buttons have no text, so they are printed by their content description in
			// brackets.
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children are printed at the same indent, so the output is a flat list in layout
				// order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
