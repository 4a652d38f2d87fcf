/*
 * Runs a caller-supplied Runnable repeatedly on the main thread. The inner loop Runnable calls the
 * tick and then posts itself again, so one pending post always carries the cycle forward. start()
 * and stop() both remove that post, which keeps exactly one cycle alive or none.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop(). It needs no Context, so
 * the screens can build it in a field initializer.
 */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	/**
	 * Each run reposts itself after the tick, so ticks keep coming until stop() removes the single
	 * pending post.
	 */
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Pending ticks are removed first, so a second start never schedules the loop twice.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick comes 500 ms after start(), not at once.
		handler.postDelayed(loop, 500);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
