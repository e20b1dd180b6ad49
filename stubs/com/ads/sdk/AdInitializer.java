package com.ads.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad SDK's registry of callbacks. It shows no ads; what it keeps of the SDK is
 * the crash watch: with register's flag set, an uncaught exception in the app calls onCrash() of
 * each registered callback, then the handler that was there before.
 */
public final class AdInitializer {
    private static final List<MonitorCallback> callbacks = new CopyOnWriteArrayList<>();
    private static boolean watching;

    private AdInitializer() {
    }

    public static synchronized void register(MonitorCallback callback, boolean monitorCrashes) {
        callbacks.add(callback);
        if (monitorCrashes && !watching) {
            watching = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                for (MonitorCallback each : callbacks) {
                    each.onCrash();
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    public static void unregister(MonitorCallback callback) {
        callbacks.remove(callback);
    }
}
