/*
 * next() steps one process-wide counter atomically, so concurrent callers get distinct codes.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Every call gives a new code, because PendingIntents that
 * differ only in their extras compare equal. Seeding with the time avoids the codes of an earlier
 * process.
 */
public final class RequestCodeGenerator {
	/**
	 * The cast keeps only the low 32 bits of the time, so the seed may be negative.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
