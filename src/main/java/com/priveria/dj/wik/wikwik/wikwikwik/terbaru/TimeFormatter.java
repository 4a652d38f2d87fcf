/*
 * Builds player time labels from milliseconds, dropping the sub-second part.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import java.util.Locale;

public final class TimeFormatter {
	/**
	 * Formats a time in ms as "m:ss", or "h:mm:ss" from one hour up. A negative time gives "0:00".
	 */
	public static String format(int ms) {
		int seconds = ms < 0 ? 0 : ms / 1000;
		if (seconds >= 3600) {
			// Example: 3725000 ms is 3725 s, giving 1:02:05, while 59999 ms gives 0:59.
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
