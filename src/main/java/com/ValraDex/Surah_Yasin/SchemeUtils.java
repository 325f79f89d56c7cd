package com.ValraDex.Surah_Yasin;

import android.net.Uri;

/**
 * Rules for the schemes of the links a page opens.
 */
public final class SchemeUtils {
	/** The longest display name shown whole. */
	private static final int MAX_DISPLAY_NAME_LENGTH = 40;

	private SchemeUtils() {
	}

	/**
	 * Tells whether the URI is an action link (scheme andromo), which opens one of the app's screens.
	 */
	public static boolean isActionUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/**
	 * Returns the URI as shown in messages, without escapes.
	 */
	public static String getDisplayName(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Cuts a long display name to MAX_DISPLAY_NAME_LENGTH characters, ending with an ellipsis.
	 */
	public static String shortenDisplayName(String name) {
		if (name.length() <= MAX_DISPLAY_NAME_LENGTH)
			return name;

		return name.substring(0, MAX_DISPLAY_NAME_LENGTH - 1) + "\u2026";
	}

	/**
	 * Returns a tel link as the dialer takes it: the number without the slashes of tel:// and with
	 * its '#' kept in the number rather than read as a fragment.
	 */
	public static Uri toTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/"))
			number = number.substring(1);
		if (uri.getFragment() != null)
			number += "#" + uri.getFragment();

		return Uri.fromParts("tel", number, null);
	}

	/**
	 * Tells whether the WebView loads the URI itself (web and local pages) rather than an app.
	 */
	public static boolean shouldLoadInWebView(Uri uri) {
		final String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
	}
}
