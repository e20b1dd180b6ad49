/*
 * Robolectric tests of the settings screen as a user meets it: open() launches SettingsActivity
 * through the package's launch intent, tap clicks an entry in the list, and dialog and press read
 * and answer the permission dialogs. comeBack pauses and resumes the activity, which is when the
 * screen is expected to pick up grants made meanwhile or time that has passed. Billing is bound to
 * store, so store.own decides whether a purchase is found.
 */
package com.tortefen.gopikapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Every preference key the screen must show, trial included for an unbought app.
     */
    private static final String[] KEYS = {"overlay_switch", "orientation_switch", "proximity_sensor_switch",
            "proximity_sensor_gps", "dim_screen", "sound_switch", "screen_on_switch", "screen_on_dimmed_check", "trial"};
    private final Application application = RuntimeEnvironment.getApplication();
    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub();
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // A rotation-vector sensor and proximity screen-off support are present, so the settings
        // see a device that has them.
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private void open() {
        // Launching through the package's launch intent checks that SettingsActivity is the
        // launcher activity.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() runs create, start, resume and the first layout.
        controller = Robolectric.buildActivity(SettingsActivity.class, launch).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void comeBack() {
        // Pause then resume, the path a user takes coming back from a system settings screen or
        // returning later.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceScreen screen() {
        return ((SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private TwoStatePreference entry(String key) {
        return (TwoStatePreference) screen().findPreference(key);
    }

    /** Taps the entry in the list, as a user does. */
    private void tap(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        Preference preference = screen().findPreference(key);
        // Items are matched by identity, since the adapter hands back the preferences themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }

    private AlertDialog dialog(int title) {
        // The latest dialog must be showing and carry the expected title in the AppCompat title
        // view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(application.getString(title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ResolveInfo accessibilityService(Application application) {
        Intent bind = new Intent("android.accessibilityservice.AccessibilityService").setPackage(application.getPackageName());
        // The app's own accessibility service, the first match for its bind intent.
        return application.getPackageManager().queryIntentServices(bind, 0).get(0);
    }

    private void grantAccessibility() throws Exception {
        // Lists the app's service as enabled, as granting it in system settings would.
        shadowOf((AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(
                Collections.singletonList(new AccessibilityServiceInfo(accessibilityService(application), application)));
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid, which the screen is expected to read
        // as the grant.
        shadowOf((AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), mode);
    }

    @Test
    public void theScreenOpensWithEveryEntryAndTheServiceIsFoundUnderItsId() throws Exception {
        open();
        for (String key : KEYS) {
            assertNotNull(key, screen().findPreference(key));
        }
        // A fresh install has the full 604800 seconds left, shown as 7 days.
        assertEquals("Trial: 7 days left", screen().findPreference("trial").getSummary().toString());
        assertEquals(application.getString(R.string.setting_proximity_sensor_description_lollipop),
                entry("proximity_sensor_switch").getSummary());
        // The enabled-services list names the service by this id: the package plus /.MainService.
        assertEquals(application.getPackageName() + "/.MainService",
                new AccessibilityServiceInfo(accessibilityService(application), application).getId());
    }

    /**
     * Instrumenting the app's package lets ShadowSystemClock move the time the trial reads.
     */
    @Test
    @Config(instrumentedPackages = "com.tortefen.gopikapi")
    public void theTrialShowsItsDaysLeftThenEndsAndTurnsThePaidSwitchesOff() {
        open();
        tap("sound_switch");
        assertTrue(entry("sound_switch").isChecked());
        // While the trial runs, paid entries carry two trailing spaces after their title.
        assertEquals(application.getString(R.string.setting_sound) + "  ", entry("sound_switch").getTitle().toString());

        // Six days and one second leave 86399 seconds, which shows as 1 day left.
        ShadowSystemClock.advanceBy(Duration.ofDays(6).plusSeconds(1));
        comeBack();
        assertEquals("Trial: 1 day left", screen().findPreference("trial").getSummary().toString());

        // One more day passes the end, so the paid switches are turned off and disabled while the
        // app stays a trial.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        comeBack();
        assertEquals(application.getString(R.string.setting_trial_expired_description), screen().findPreference("trial").getSummary());
        assertFalse(entry("sound_switch").isChecked());
        assertFalse(entry("sound_switch").isEnabled());
        assertFalse(entry("dim_screen").isEnabled());
        assertTrue(((MyApplication) application).isTrialVersion());
    }

    @Test
    public void tappingTheTrialStartsThePurchaseAndOnlyBillingMakesTheAppFull() {
        open();
        // With nothing owned, the tap ends with no dialog showing and the trial still in place.
        tap("trial");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(screen().findPreference("trial"));
        assertTrue(((MyApplication) application).isTrialVersion());

        // Once billing lists the full version, the next tap finds it, removes the trial entry and
        // drops the trailing spaces from paid titles.
        store.own(MyApplication.SKU_FULL_VERSION);
        tap("trial");
        assertNull(screen().findPreference("trial"));
        assertEquals(application.getString(R.string.setting_sound), entry("sound_switch").getTitle().toString());
    }

    @Test
    public void overlayOnWithoutTheGrantsAsksForEachAndIsOnOnceBothAreHeld() throws Exception {
        open();
        tap("overlay_switch");
        // Declining the accessibility dialog leaves the overlay switch off.
        press(dialog(R.string.accessibility_dialog_title), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(entry("overlay_switch").isChecked());

        tap("overlay_switch");
        press(dialog(R.string.accessibility_dialog_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Accessibility alone is not enough: after returning, the switch stays off because overlay
        // drawing is still not granted.
        grantAccessibility();
        comeBack();
        assertFalse(entry("overlay_switch").isChecked());

        // Another entry that needs overlay drawing asks for that grant; once both grants are held,
        // the return turns on both switches.
        tap("screen_on_switch");
        press(dialog(R.string.draw_over_other_apps_dialog_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        comeBack();
        assertTrue(entry("overlay_switch").isChecked());
        assertTrue(entry("screen_on_switch").isChecked());
    }

    @Test
    public void dimScreenOnWithoutTheWriteGrantAsksForIt() throws Exception {
        // Accessibility and overlay drawing are granted up front, so only the write-settings grant
        // is missing.
        grantAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
        // MODE_ERRORED makes the screen treat writing settings as not granted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // The overlay is switched on first; dim_screen is then tapped while write-settings is
        // still refused.
        tap("overlay_switch");
        tap("dim_screen");
        press(dialog(R.string.write_system_settings_dialog_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // After the app-op is allowed, returning to the screen turns dim_screen on.
        comeBack();
        assertTrue(entry("dim_screen").isChecked());
    }
}
