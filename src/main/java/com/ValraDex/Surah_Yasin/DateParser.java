package com.ValraDex.Surah_Yasin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of podcast episodes: RFC 822 ("Fri, 15 Mar 2024 06:00:00 GMT") and
 * ISO 8601 ("2024-03-15T06:00:00Z").
 */
public class DateParser {

	/**
	 * The forms tried in turn. A trailing "Z" or "+hh:mm" zone is first rewritten as "+hhmm".
	 */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss z",
			"EEE, d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm:ss z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd"
	};

	/**
	 * @param date The date text of an episode
	 * @return the date, or null when the text is in none of the forms
	 */
	public static Date parse(String date) {
		if (date == null) {
			return null;
		}
		final String text = date.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : PATTERNS) {
			// The whole text must match, so a longer date is not cut short by a shorter form.
			final ParsePosition position = new ParsePosition(0);
			final Date result = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
			if (result != null && position.getIndex() == text.length()) {
				return result;
			}
		}
		return null;
	}
}
