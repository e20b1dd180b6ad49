/*
 * Runs as an accessibility service that watches window changes and, on the first one, starts
 * monitoring: it registers tilt and proximity sensors, an optional keep-screen-on view or dim wake
 * lock, and a screen-event receiver, all chosen from boolean preferences. Sensor readings set
 * tiltActive and proximityTriggered, and updateOverlay turns these into adding or removing a
 * full-screen black overlay, which also dims brightness and mutes music. removeOverlayView undoes
 * what addOverlayView changed, and stopMonitoring undoes everything startMonitoring set up.
 * Preference changes made while monitoring re-register sensors on the spot, and each step is
 * logged both to logcat and to the app's analytics tracker.
 */
package com.tortefen.gopikapi;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.ads.sdk.AdConfig;
import com.ads.sdk.AdEvent;
import com.ads.sdk.AdInitializer;
import com.ads.sdk.MonitorCallback;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Timer;

/**
 * Serves as the sensor listener, preference listener and MonitorCallback for itself;
 * ServiceControl is implemented here, and launchTargetApp, stopMonitoring, updateOverlay and
 * startAdLoad are the package-visible entry points.
 */
public class MainService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener, MonitorCallback, ServiceControl {
    /**
     * Billing service handle passed to AdLoadTask by startAdLoad; onDestroy unbinds and then
     * clears it.
     */
    IInAppBillingService adHelper;
    protected PowerManager.WakeLock dimWakeLock;
    private PowerManager powerManager;
    private WindowManager windowManager;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    private View overlayView;
    private View keepScreenOnView;
    /**
     * Set before addOverlayView and cleared before removeOverlayView, so repeated sensor events
     * never add the same overlay twice.
     */
    boolean overlayShown;
    /**
     * Cached copy of the overlay_switch preference, refreshed in startMonitoring and on every
     * preference change while monitoring.
     */
    private boolean overlaySwitchEnabled = false;
    /**
     * -1 means nothing saved; removeOverlayView restores brightness only when both this and
     * savedBrightness are set.
     */
    private int savedBrightnessMode = -1;
    private int savedBrightness = -1;
    protected PowerManager.WakeLock proximityWakeLock;
    boolean proximityTriggered;
    /**
     * Starts at the extremes so the first proximity reading sets both bounds to that reading.
     */
    private float minProximity = Integer.MAX_VALUE;
    private float maxProximity = Integer.MIN_VALUE;
    boolean proximityNear;
    private boolean tiltActive;
    /**
     * True only after this service muted the music stream, so removeOverlayView unmutes only what
     * it muted.
     */
    private boolean muted = false;
    private BroadcastReceiver screenReceiver;
    private Timer proximityTimer;
    Timer keepAliveTimer;
    /**
     * Guards startMonitoring and stopMonitoring so repeated calls do nothing.
     */
    boolean monitoring;
    /**
     * Monitor held for the whole of onSensorChanged, so sensor readings are handled one at a time.
     */
    final Boolean sensorLock = false;

    ServiceConnection billingConnection = new MainServiceConnection(this);

    private static final String tag = "MainService";

    /**
     * Package of the most recent window-state change; it stays empty until the first such event.
     */
    private String foregroundPackage = "";

    /**
     * Called on every window-state change, but the monitoring flag lets only the first call act
     * until stopMonitoring. The sensors are registered only when overlay_switch is on, because
     * without it updateOverlay would never show anything.
     */
    private void startMonitoring() {
        if (!monitoring) {
            monitoring = true;
            overlaySwitchEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overlay_switch", false);

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overlay_switch", false) &&
                    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("orientation_switch", false)) {
                // The rotation vector is preferred and the accelerometer is the fallback; with
                // neither, no tilt sensor is registered and tiltActive stays false.
                if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                    ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Using gyroscope").build());
                    // The sampling period is in microseconds, so 1000000 asks for about one
                    // reading per second.
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 1000000);
                } else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                    ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Using accelerometer").build());
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1000000);
                }
            }

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overlay_switch", false) &&
                    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("proximity_sensor_switch", false)) {
                // Proximity readings are compared in onSensorChanged; the wake lock below is only
                // created here, on API 21 and later when the level is supported, and is not
                // acquired.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 1000000);

                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
                            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, tag + ".Proximity");
                    }
                } catch (RuntimeException e) {
                    Log.d(tag, "Unable to get newWakeLock " + ((e.getMessage() != null) ? e.getMessage() : ""));
                    ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable to get newWakeLock " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
                }
            }

            // Independent of overlay_switch: keeping the screen on applies whenever this
            // preference is on.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("screen_on_switch", false)) {
                addKeepScreenOnView();
            }

            // Receiver for closed system dialogs and screen-off; stopMonitoring unregisters it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenEventReceiver(this);
            registerReceiver(screenReceiver, filter);

            Log.d(tag, "Register " + foregroundPackage);
            ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Register").build());

            logStartupState();
        }
    }

    /**
     * Uses the package's own launch intent when it has one. Otherwise it builds an explicit
     * component for one of two hard-coded packages: the first if foregroundPackage matches it, and
     * the second for any other value, including empty. NEW_TASK is needed because a service starts
     * the activity outside any existing task.
     */
    final void launchTargetApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(foregroundPackage);
        if (intent == null) {
            if (foregroundPackage.equals("com.nianticlabs.pokemongo")) {
                intent = new Intent().setComponent(new ComponentName("com.nianticlabs.pokemongo", "com.unity3d.player.UnityPlayerNativeActivity"));
            } else {
                intent = new Intent().setComponent(new ComponentName("com.nianticproject.ingress", "com.nianticproject.ingress.NemesisActivity"));
            }
            if (intent == null) return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Clears overlayShown before removing views, so a later updateOverlay starts from a hidden
     * state. unregisterListener(this) drops every sensor at once, whichever ones were registered.
     */
    final void stopMonitoring() {
        if (monitoring) {
            monitoring = false;
            overlayShown = false;

            sensorManager.unregisterListener(this);
            removeOverlayView();
            removeKeepScreenOnView();

            // release can throw if the lock was already released elsewhere, hence the catch.
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                try {
                    proximityWakeLock.release();
                } catch (RuntimeException e) {
                    Log.d(tag, "Proximity wakelock already released");
                }
            }

            // Nulling the field after unregistering stops a second stopMonitoring from
            // unregistering twice, which would throw.
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }

            Log.d(tag, "Unregister");
            ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unregister").build());
        }
    }

    /**
     * The view is built once and reused. It is added only when overlay permission is granted, but
     * brightness and mute changes run either way.
     */
    private void addOverlayView() {
        Log.d(tag, "addView");

        if (overlayView == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.format = PixelFormat.TRANSLUCENT;

            overlayView = new View(this);
            overlayView.setLayoutParams(params);
            overlayView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            overlayView.setKeepScreenOn(true);
        }

        if (OverlayPermission.canDrawOverlays(this)) {
            windowManager.addView(overlayView, overlayView.getLayoutParams());
        }

        // Before API 23 no runtime grant is needed to write system settings; from 23 on, canWrite
        // must be true.
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this)) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dim_screen", false)) {
                try {
                    savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    // Switches to manual mode before writing level 0, so the zero level applies in
                    // place of automatic brightness. The old mode and level are saved first so
                    // removeOverlayView can put them back.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                } catch (Settings.SettingNotFoundException | SecurityException e) {
                    Log.d(tag, "Unable to dim screen " + ((e.getMessage() != null) ? e.getMessage() : ""));
                    ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable to dim screen " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
                }
            }
        }

        // Mutes only when sound_switch is on and no wired headset or Bluetooth A2DP output is
        // active. muted is set before the call, so if the call throws, removeOverlayView still
        // tries to unmute.
        if (!muted) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sound_switch", false)) {
                if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
                    muted = true;

                    try {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // ADJUST_MUTE on API 23 and later; older releases use setStreamMute.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        } else {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        }
                    } catch (RuntimeException e) {
                        Log.d(tag, "Unable to mute " + ((e.getMessage() != null) ? e.getMessage() : ""));
                        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable mute " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the first addOverlayView, since overlayView is still null. Brightness is
     * written back only if the current mode or level differs from the saved values, and on a read
     * or write failure the saved values are dropped.
     */
    private void removeOverlayView() {
        Log.d(tag, "removeView");

        if (overlayView != null) {
            try {
                if (savedBrightness != -1 && savedBrightnessMode != -1) {
                    if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this)) {
                        if ((Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != savedBrightnessMode) ||
                                (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) != savedBrightness)) {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
                            savedBrightnessMode = -1;
                            savedBrightness = -1;
                        }
                    }
                }
            } catch (Settings.SettingNotFoundException | SecurityException e) {
                Log.d(tag, "Unable to restore dim screen " + ((e.getMessage() != null) ? e.getMessage() : ""));
                ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable to restore dim screen " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
                savedBrightnessMode = -1;
                savedBrightness = -1;
            }

            try {
                // removeViewImmediate throws IllegalArgumentException when the view is not
                // attached, for example when overlay permission was missing at add time.
                windowManager.removeViewImmediate(overlayView);
            } catch (IllegalArgumentException e) {
                Log.d(tag, "View already removed");
                overlayShown = false;
            }

            if (muted) {
                try {
                    if (Build.VERSION.SDK_INT >= 23) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                } catch (RuntimeException e) {
                    Log.d(tag, "Unable to unmute " + ((e.getMessage() != null) ? e.getMessage() : ""));
                    ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable to unmute " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
                }

                muted = false;
            }
        }
    }

    /**
     * A 1x1 window that is not focusable and not touch-modal, so touches go through to the app
     * behind it while its keep-screen-on flag holds the display awake. With screen_on_dimmed_check
     * on, a SCREEN_DIM wake lock is used in place of the view, and each call makes a new lock
     * object in dimWakeLock.
     */
    private void addKeepScreenOnView() {
        Log.d(tag, "addKeepScreenOnView");

        if (keepScreenOnView == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = 1;
            params.width = 1;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.format = PixelFormat.TRANSLUCENT;

            keepScreenOnView = new View(this);
            keepScreenOnView.setLayoutParams(params);
            keepScreenOnView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
            keepScreenOnView.setKeepScreenOn(true);
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("screen_on_dimmed_check", false)) {
            try {
                dimWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag + ".Screen");
                if (!dimWakeLock.isHeld()) {
                    dimWakeLock.acquire();
                }
            } catch (RuntimeException e) {
                Log.d(tag, "Unable to acquire dim wakelock " + ((e.getMessage() != null) ? e.getMessage() : ""));
                ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Unable to acquire dim wakelock " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
            }
        } else {
            if (OverlayPermission.canDrawOverlays(this)) {
                windowManager.addView(keepScreenOnView, keepScreenOnView.getLayoutParams());
            }
        }
    }

    /**
     * Safe to call when nothing was added: removing a view that is not attached is caught, and the
     * lock is released only while held.
     */
    private void removeKeepScreenOnView() {
        Log.d(tag, "removeKeepScreenOnView");

        if (keepScreenOnView != null) {
            try {
                windowManager.removeViewImmediate(keepScreenOnView);
            } catch (IllegalArgumentException e) {
                Log.d(tag, "Keep Screen On View already removed");
            }
        }

        try {
            if (dimWakeLock != null && dimWakeLock.isHeld()) {
                dimWakeLock.release();
            }
        } catch (RuntimeException e) {
            Log.d(tag, "Dim wakelock already released");
            ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(tag).setAction("Dim wakelock already released " + ((e.getMessage() != null) ? e.getMessage() : "")).build());
        }
    }

    /**
     * Shows the overlay only when tilt or proximity is active, overlay_switch is on and monitoring
     * is running. Example: tiltActive true, switch on, monitoring, overlay hidden, so it is added;
     * when tiltActive turns false it is removed. Hiding does not require monitoring.
     */
    final void updateOverlay() {
        boolean isProximityOrTiltActive = (proximityTriggered || tiltActive) && overlaySwitchEnabled;

        if (isProximityOrTiltActive) {
            if (monitoring && !overlayShown) {
                overlayShown = true;
                addOverlayView();
            }
        } else {
            if (overlayShown) {
                overlayShown = false;
                removeOverlayView();
            }
        }
    }

    /**
     * Builds a fresh AdLoadTask on each call, with adHelper as it is at that moment, which may
     * still be null.
     */
    final void startAdLoad() {
        new AdLoadTask((MyApplication) getApplication(), adHelper, new AdLoadCallback(this)).execute();
    }

    /**
     * Keys that were never set are logged as false, the same default used everywhere else here.
     */
    private void logStartupState() {
        Log.d(tag, "full_version=" + ((MyApplication) getApplication()).isTrialActive());
        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(tag).setAction("full_version=" + ((MyApplication) getApplication()).isTrialActive()).build());
        Log.d(tag, "ads=" + ((MyApplication) getApplication()).getAdsEnabled());
        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(tag).setAction("ads=" + ((MyApplication) getApplication()).getAdsEnabled()).build());
        logPreferenceState("overlay_switch");
        logPreferenceState("dim_screen");
        logPreferenceState("orientation_switch");
        logPreferenceState("proximity_sensor_switch");
        logPreferenceState("proximity_sensor_gps");
        logPreferenceState("screen_on_switch");
        logPreferenceState("screen_on_dimmed_check");
        logPreferenceState("sound_switch");
    }

    private void logPreferenceState(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean state = preferences.getBoolean(key, false);
        String message = key + "=" + state;
        Log.d(tag, message);
        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(tag).setAction(message).build());
    }

    /**
     * Monitoring is stopped when the ad SDK reports a crash through MonitorCallback.
     */
    @Override
    public void onCrash() {
        stopMonitoring();
    }

    @Override
    public void onAdEvent(AdEvent event) {
    }

    /**
     * Only window-state changes matter; each one records the foreground package, and
     * startMonitoring acts on the first one only.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(tag, event.toString());

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            foregroundPackage = event.getPackageName().toString();
            startMonitoring();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The system services must be fetched before any event can reach startMonitoring, which uses
     * them. The billing intent names its package explicitly, since Android 5 and later refuse to
     * bind a service through an implicit intent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ((MyApplication) getApplication()).addListener(this);

        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory(tag).setAction("onCreate").build());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AdConfig.initialize(this);
        AdInitializer.register(this, true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops monitoring first so views, sensors, receiver and wake locks are released before the
     * service goes away. unbindService throws IllegalArgumentException when the bind never
     * happened.
     */
    @Override
    public void onDestroy() {
        stopMonitoring();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("onDestroy").build());

        try {
            unbindService(billingConnection);
        } catch (IllegalArgumentException e) {
            Log.d(tag, "Service not bound");
            ((MyApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("MainService").setAction("Service not bound").build());
        }
        adHelper = null;

        AdInitializer.unregister(this);

        ((MyApplication) getApplication()).removeListener(this);

        super.onDestroy();
    }

    /**
     * Monitoring stops when the system interrupts the accessibility feedback.
     */
    @Override
    public void onInterrupt() {
        stopMonitoring();
    }

    /**
     * Rotation vector: orientation[1] is pitch in radians, turned into degrees. Example: 25° turns
     * tilt on, 10° keeps it on, 4° turns it off.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (sensorLock) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] rotationMatrix = new float[9];
                float[] orientation = new float[3];

                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                orientation[1] = (float) Math.toDegrees(orientation[1]);

                // Tilt turns on above 20 degrees of pitch and stays on while above 5
                tiltActive = (orientation[1] > 20) || ((orientation[1] > 5) && tiltActive);
                updateOverlay();
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The accelerometer path uses the same hysteresis on the y-axis acceleration in
                // m/s²: -6 turns it on, -3 keeps it on, -1 turns it off.
                tiltActive = (event.values[1] < -5) || ((event.values[1] < -2) && tiltActive);
                updateOverlay();
            } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A sensor that reports only two values learns its near and far readings from
                // these running bounds.
                minProximity = Math.min(event.values[0], minProximity);
                maxProximity = Math.max(event.values[0], maxProximity);

                // Only decide once both a near and a far reading have been seen
                if (maxProximity != minProximity) {
                    // Example: readings of 5 then 0 give min 0 and max 5, so 0 counts as near and
                    // 5 as far.
                    proximityNear = (event.values[0] == minProximity);

                    if (proximityNear) {
                        // A near reading schedules one ProximityTimerTask 300 ms later, and a
                        // second near reading adds no second timer while one exists. The overlay
                        // is not updated here; that is left to the scheduled task.
                        if (proximityTimer == null) {
                            proximityTimer = new Timer();
                            proximityTimer.schedule(new ProximityTimerTask(this), 300);
                        }
                    } else {
                        // A far reading cancels any pending timer and releases the proximity wake
                        // lock before refreshing the overlay.
                        proximityTriggered = false;

                        if (proximityTimer != null) {
                            proximityTimer.cancel();
                            proximityTimer.purge();
                            proximityTimer = null;
                        }

                        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                            try {
                                proximityWakeLock.release();
                            } catch (RuntimeException e) {
                                Log.d(tag, "Proximity wakelock already released");
                            }
                        }

                        updateOverlay();
                    }
                }
            }
        }
    }

    /**
     * Changes are ignored when not monitoring, since startMonitoring reads every preference fresh
     * when it starts. Each branch undoes or sets up only its own feature, and updateOverlay runs
     * at the end to apply the result.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (monitoring) {
            overlaySwitchEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overlay_switch", false);

            if (key.equals("proximity_sensor_switch")) {
                if (sharedPreferences.getBoolean("proximity_sensor_switch", false)) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 1000000);
                } else {
                    // Only the proximity sensor is dropped; tilt sensors stay registered.
                    sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
                    proximityTriggered = false;
                }
            } else if (key.equals("orientation_switch")) {
                if (sharedPreferences.getBoolean("orientation_switch", false)) {
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 1000000);
                    } else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1000000);
                    }
                } else {
                    // Picks the sensor to drop by the same rotation-vector-first order used when
                    // it was registered.
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
                    } else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                    }
                    tiltActive = false;
                }
            } else if (key.equals("overlay_switch") && overlaySwitchEnabled) {
                // startMonitoring skipped the sensors while the overlay was off.
                onSharedPreferenceChanged(sharedPreferences, "orientation_switch");
                // Each nested call reads its own preference and then runs updateOverlay. Turning
                // overlay_switch off leaves the sensors registered, and updateOverlay then hides
                // the overlay through the cleared cached flag.
                onSharedPreferenceChanged(sharedPreferences, "proximity_sensor_switch");
            } else if (key.equals("screen_on_switch")) {
                if (sharedPreferences.getBoolean("screen_on_switch", false)) {
                    addKeepScreenOnView();
                } else {
                    removeKeepScreenOnView();
                }
            }

            updateOverlay();
        }
    }
}
