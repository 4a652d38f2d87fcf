/*
 * Groups job states into a load, an expand and a save phase, each with running, finished and error
 * values; only loading and expanding can be cancelled.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Status of a PlaylistManager job. The names are stored in preferences and sent in broadcasts.
 */
public enum PlaylistManagerStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
