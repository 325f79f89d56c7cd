package com.ValraDex.Surah_Yasin;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the colour of a screen's window.
 */
public final class WindowColorUtils {

	private WindowColorUtils() { }

	/**
	 * @return the window background's colour, or white when the background is not a plain colour.
	 */
	public static int getWindowColor(Activity activity) {
		TypedValue value = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return Color.WHITE;
	}
}
