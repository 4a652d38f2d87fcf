/*
 * Clients reach the service through serviceRef, and the binder does not keep it strongly
 * reachable, so the service can be collected while a client still holds the binder.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. It only holds a weak
 * reference to the service, so a client must expect get() to return null.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
