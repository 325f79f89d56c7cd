package com.ValraDex.Surah_Yasin;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and byte sizes for display.
 */
public final class FormatUtils {

	private FormatUtils() { }

	/**
	 * @return the time as m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatSeconds(long seconds) {
		final long hours = seconds / 3600;
		final long minutes = seconds / 60 % 60;
		final long secs = seconds % 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
				: String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * @return the time as formatSeconds writes it, whole seconds rounded down.
	 */
	public static String formatMillis(long millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * @param message A format with one %1$s for the size.
	 */
	public static String formatBytes(Context context, long bytes, String message) {
		return String.format(message, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * @param message A format with %1$s for the part and %2$s for the total.
	 */
	public static String formatBytesOfTotal(Context context, long bytes, long totalBytes, String message) {
		return String.format(message, Formatter.formatFileSize(context, bytes),
				Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * @return the whole megabytes (1048576 bytes) in the byte count.
	 */
	public static int toMegabytes(long bytes) {
		return (int) (bytes / 1048576L);
	}
}
