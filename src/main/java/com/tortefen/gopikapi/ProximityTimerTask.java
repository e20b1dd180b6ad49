/*
 * Reads MainService's proximityNear and monitoring under owner.sensorLock. A reading that arrives
 * meanwhile therefore cannot slip between the check and the overlay update.
 */
package com.tortefen.gopikapi;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.TimerTask;

/**
 * Runs 300 ms after a near reading. If the reading is still near, proximity turns the overlay on,
 * on the main thread as the window manager needs. With proximity_sensor_gps on, it also holds the
 * proximity wake lock, which turns the screen off; a far reading or stopMonitoring releases it.
 */
class ProximityTimerTask extends TimerTask {
    final MainService owner;

    ProximityTimerTask(MainService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // run is called on the Timer's own thread, so the window work is posted to the main looper
        // instead of being done here.
        new Handler(Looper.getMainLooper()).post(this::trigger);
    }

    private void trigger() {
        synchronized (owner.sensorLock) {
            // After stopMonitoring no far reading comes to release the lock.
            if (!owner.proximityNear || !owner.monitoring) {
                return;
            }
            owner.proximityTriggered = true;
            // Wake locks count acquires by default, so the isHeld check keeps a single release
            // enough to turn the screen back on.
            if (owner.proximityWakeLock != null && !owner.proximityWakeLock.isHeld() &&
                    PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("proximity_sensor_gps", false)) {
                owner.proximityWakeLock.acquire();
            }
            owner.updateOverlay();
        }
    }
}
