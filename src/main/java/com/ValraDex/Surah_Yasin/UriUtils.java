package com.ValraDex.Surah_Yasin;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links a page opens into the URIs handed to other apps.
 */
public final class UriUtils {
	private UriUtils() {
	}

	/**
	 * Returns the URI to hand to the app that opens it. Page links already have the form apps
	 * take, so the URI is returned as it is, whatever number the caller gives for the link.
	 */
	public static Uri prepareUri(Uri uri, int linkType) {
		return uri;
	}

	/**
	 * Returns the URI an intent: link wraps (intent://scan#Intent;scheme=zxing;end gives
	 * zxing://scan), or null when it wraps none; any other URI is returned as it is.
	 */
	public static Uri unwrap(Uri uri) throws URISyntaxException {
		if (!"intent".equals(uri.getScheme()))
			return uri;

		return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
	}
}
