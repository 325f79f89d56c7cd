package com.ValraDex.Surah_Yasin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open a link in another app or one of the app's own screens.
 */
public final class IntentUtils {
	private IntentUtils() {
	}

	/**
	 * Returns an intent that shows the data in an app able to view it. The name tells what the data
	 * is (such as the link's scheme); the intent needs only the data.
	 */
	public static Intent createViewIntent(Uri data, String dataName) {
		return new Intent(Intent.ACTION_VIEW, data);
	}

	/**
	 * Opens the screen an action URI names by its class in the app's package, such as
	 * andromo://Audio61510. Returns false when the app has no such screen.
	 */
	public static boolean openActionActivity(Activity activity, Uri uri) {
		final Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			return false;

		activity.startActivity(intent);
		return true;
	}

	/**
	 * Opens the URL in an app that views it; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
