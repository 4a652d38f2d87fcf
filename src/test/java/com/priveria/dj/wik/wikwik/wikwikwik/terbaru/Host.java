/*
 * Stands in for Android's service lifecycle in tests. start resets leftover static state and binds
 * the two services ahead of time; run and await then deliver the intents the app starts until
 * everything is idle. Each service class is created once per start and kept in services, so the
 * binder a screen got and the instance receiving onStartCommand are the same object. Call start
 * before building a screen, and run or await after each action.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

/**
 * Does under Robolectric what Android does for the app's services: creates the manifest's real services, hands
 * their binders to the screens' bindService calls, and delivers the intents the app starts them with.
 */
final class Host {
    static final String P = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.";
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * The intents already handed to onBind, so run can skip their copies in the started-service
     * queue.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Never reset, so start ids keep growing across tests.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Lets the screens bind AudioService and AudioCacheService; call before building a screen. A test stands for a
     * new process, so the static state that outlives Robolectric's reset goes: the cache registry, and the
     * LocalBroadcastManager with the receivers that an earlier test's screens and services left registered.
     */
    static void start() {
        services.clear();
        bindIntents.clear();
        // A renamed field makes reset throw IllegalStateException, which fails every test.
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "sCacheMaps");
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent must equal the screen's under filterEquals, action included, or the
        // screen gets no binder.
        bind(new Intent(app, AudioService.class).setAction(P + "audio.action.START"));
        bind(new Intent(app, AudioCacheService.class));
    }

    private static void reset(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(Intent intent) {
        Service service = service(intent.getComponent());
        bindIntents.add(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    private static Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                // create() runs onCreate, so a service is ready before its first bind or start.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /**
     * Delivers every intent started so far to its service and runs the main looper, until nothing is left.
     * Robolectric lists bind intents with the started ones; those were handed to onBind already.
     */
    static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first runs work already posted to the main thread, which may itself start
        // services.
        ShadowLooper.idleMainLooper();
        // The looper is idled again after each delivery, since onStartCommand can post work or
        // start further services; the loop ends when the queue is empty.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (!isBind(intent)) service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
    }

    private static boolean isBind(Intent intent) {
        // filterEquals ignores extras, so a started intent that differs from a bind intent only in
        // extras is skipped too.
        for (Intent bound : bindIntents) if (bound.filterEquals(intent)) return true;
        return false;
    }

    /** Runs the app as {@link #run} does until the condition holds, for at most 10 s; tells whether it held. */
    static boolean await(BooleanSupplier condition) {
        // Polls against the wall clock: run, check, then sleep 20 ms, so a condition that already
        // holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            run();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
