/*
 * Robolectric tests that drive MainService by hand: start() creates it and drains the main looper,
 * windowChanged feeds an accessibility event that starts monitoring, and sense delivers sensor
 * readings. The checks read what the service leaves behind: views added to the window manager, the
 * screen brightness setting, the music stream's mute, wake locks, sensor listeners, analytics logs
 * and notifications. setUp makes every grant and feature the service needs available and switches
 * the paid features on, so each test turns off only what it examines.
 */
package com.tortefen.gopikapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    private final SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    private final AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub();
    private ServiceController<MainService> controller;
    private MainService service;

    @Before
    public void setUp() {
        // AsyncTasks run at once on the calling thread, so AdLoadTask has finished by the time
        // start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Overlay permission is granted, so views can be added to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        // Brightness starts at 120, the value assertRestored expects the service to put back after
        // dimming to 0.
        Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(proximity);
        // Supporting the proximity screen-off level lets the service hold proximityWakeLock in the
        // proximity test.
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // Every switch the tests rely on starts on; a test turns one off where it needs the other
        // path.
        preferences.edit().putBoolean("overlay_switch", true).putBoolean("orientation_switch", true)
                .putBoolean("proximity_sensor_switch", true).putBoolean("dim_screen", true)
                .putBoolean("sound_switch", true).apply();
        // Binding this intent, as the service does, returns store, so each test controls what
        // billing lists through store.own.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
        // Draining the looper delivers posted work, such as the billing connection and what
        // follows from it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void windowChanged(String packageName) {
        // A window-state change is the event that starts monitoring for the named package.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private void sense(Sensor sensor, float... values) {
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private int overlays() {
        // Counts every view the service has added, the keep-screen-on view included.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    private int brightness() throws Exception {
        return Settings.System.getInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    private void assertRestored() throws Exception {
        assertEquals(0, overlays());
        assertEquals(120, brightness());
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void windowEventStartsMonitoringWithTheAskedSensorsAndLogsTheState() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        start();
        windowChanged("com.nianticlabs.pokemongo");

        // With a rotation-vector sensor present, the service listens to it instead of the
        // accelerometer.
        assertTrue(service.monitoring);
        assertTrue(shadowOf(sensorManager).hasListener(service, rotation));
        assertFalse(shadowOf(sensorManager).hasListener(service, accelerometer));
        assertTrue(shadowOf(sensorManager).hasListener(service, proximity));
        // Analytics entries go to the log under the tag Analytics, which logged searches for the
        // action text.
        assertTrue(logged("full_version=true"));
        assertTrue(logged("ads=true"));

        // Turning the switch off while monitoring drops the proximity listener without another
        // window event.
        preferences.edit().putBoolean("proximity_sensor_switch", false).apply();
        assertFalse(shadowOf(sensorManager).hasListener(service, proximity));
    }

    private static boolean logged(String action) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.contains("action=" + action));
    }

    @Test
    public void tiltShowsTheOverlayDimsAndMutesUntilThePhoneIsTakenBack() throws Exception {
        // Monitoring starts with the overlay switch off, so the accelerometer listener seen below
        // comes from the later preference change.
        preferences.edit().putBoolean("overlay_switch", false).apply();
        start();
        windowChanged("com.nianticlabs.pokemongo");
        preferences.edit().putBoolean("overlay_switch", true).apply();
        assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));

        // The reading (0, -9, 0) counts as tilted, and all three effects arrive together.
        sense(accelerometer, 0, -9, 0);
        assertEquals(1, overlays());
        assertEquals(0, brightness());
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        // (0, -3, 0) keeps the overlay up; only (0, 0, 9) takes it down and restores brightness
        // and sound.
        sense(accelerometer, 0, -3, 0);
        assertEquals(1, overlays());
        sense(accelerometer, 0, 0, 9);
        assertRestored();
    }

    @Test
    public void proximityNearFor300MillisecondsShowsTheOverlayAndHoldsTheLock() throws Exception {
        // proximity_sensor_gps makes the trigger also take the proximity wake lock.
        preferences.edit().putBoolean("proximity_sensor_gps", true).apply();
        start();
        windowChanged("com.nianticlabs.pokemongo");

        // A reading of 5 followed by one of 0 is the far-then-near change that schedules
        // ProximityTimerTask; nothing shows at once.
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals(0, overlays());
        // The timer runs on a real thread, so real time must pass beyond its delay before the
        // looper is drained to run the posted trigger.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays());
        assertTrue(service.proximityWakeLock.isHeld());

        // Going far again removes the overlay and releases the wake lock in the same step.
        sense(proximity, 5);
        assertRestored();
        assertFalse(service.proximityWakeLock.isHeld());
    }

    @Test
    public void keepScreenOnAddsItsViewOrHoldsTheDimLock() {
        start();
        windowChanged("com.nianticlabs.pokemongo");
        // With screen_on_dimmed_check off, the screen is kept on with an added view.
        preferences.edit().putBoolean("screen_on_switch", true).apply();
        assertEquals(1, overlays());
        preferences.edit().putBoolean("screen_on_switch", false).apply();
        assertEquals(0, overlays());

        // With screen_on_dimmed_check on, a wake lock is used instead, and onInterrupt releases
        // it.
        preferences.edit().putBoolean("screen_on_dimmed_check", true).putBoolean("screen_on_switch", true).apply();
        assertEquals(0, overlays());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.onInterrupt();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void screenOffInterruptAndCrashStopMonitoringAndRestore() throws Exception {
        start();
        windowChanged("com.nianticlabs.pokemongo");
        // Each round tilts the phone first, so there is something to restore.
        sense(accelerometer, 0, -9, 0);
        // The receiver runs once draining the looper delivers the broadcast.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.monitoring);
        assertRestored();

        // A new window event restarts monitoring after each stop.
        windowChanged("com.nianticlabs.pokemongo");
        sense(accelerometer, 0, -9, 0);
        service.onInterrupt();
        assertRestored();

        windowChanged("com.nianticlabs.pokemongo");
        sense(accelerometer, 0, -9, 0);
        // Calls whatever default uncaught-exception handler is in place, as a crash on this thread
        // would; the test expects it to stop monitoring and restore.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertFalse(service.monitoring);
        assertRestored();

        windowChanged("com.nianticlabs.pokemongo");
        sense(accelerometer, 0, -9, 0);
        assertEquals(1, overlays());
        // Set to null so tearDown does not destroy it again; destroy also unregisters the sensors.
        controller.destroy();
        controller = null;
        assertRestored();
        assertFalse(shadowOf(sensorManager).hasListener(service, accelerometer));
    }

    @Test
    public void homePressedBehindTheOverlayBringsTheAppBack() {
        start();
        windowChanged("com.nianticproject.ingress");
        // Without the overlay shown, the broadcast starts no activity.
        application.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedActivity());

        sense(accelerometer, 0, -9, 0);
        application.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        // Behind the overlay, the same broadcast launches the watched package's activity.
        assertEquals("com.nianticproject.ingress.NemesisActivity",
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Instrumenting the app's package lets ShadowSystemClock also move the time MyApplication
     * reads.
     */
    @Test
    @Config(instrumentedPackages = "com.tortefen.gopikapi")
    public void anEndedUnpaidTrialGetsTheNotificationAtStartUnlessBillingListsThePurchase() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network satisfies the network condition for the notification.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        MyApplication app = (MyApplication) application;
        // Eight days after the trial start recorded at application creation, no trial time is
        // left.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));

        start();
        // The notification is posted with id 1 while the app stays a trial.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(application.getString(R.string.notification_trial_title),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertTrue(app.isTrialVersion());
        controller.destroy();
        // The first round's notification is cancelled, so the second round counts from zero.
        notifications.cancelAll();

        // Once billing lists the full version, the same expired start gives no notification, and
        // isTrialActive holds despite the clock.
        store.own(MyApplication.SKU_FULL_VERSION);
        start();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(app.isTrialVersion());
        assertTrue(app.isTrialActive());
    }
}
