/*
 * Answers player preference lookups with the constant STREAM type, without reading the given
 * context.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;

public final class PodcastPreferences {
	/**
	 * No other player type exists, so no preference is stored for it.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
