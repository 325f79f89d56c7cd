package com.ValraDex.Surah_Yasin;

import android.content.Context;

/**
 * The titles of the root screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() { }

	/**
	 * @return the title of the root screen at the index, or "" for an index outside the list.
	 */
	public static String forIndex(Context context, int index) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : "";
	}
}
