/*
 * Settings screen that keeps its switches consistent with system permissions and the trial state.
 * Turning on the overlay, screen-on or dim screen switch reaches onSharedPreferenceChanged, which
 * opens a dialog for the missing accessibility, overlay or write-settings permission. The dialogs'
 * accept listeners send the user to system settings and set an awaiting flag. On resume,
 * updatePreferenceState applies the trial titles and calls refreshSwitchStates, which checks a
 * switch again only if its flag is set and the permission now holds. Every refresh otherwise
 * unchecks switches whose permission is missing and enables the sensor options only while the
 * overlay is on.
 */
package com.tortefen.gopikapi;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.accessibility.AccessibilityManager;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by the accessibility and overlay accept listeners. refreshSwitchStates consumes it: it
     * checks overlay and screen-on once both permissions hold, then clears the flag.
     */
    boolean awaitingAccessibilityGrant;
    /**
     * Set by the write-settings accept listener, and consumed when dim screen is checked after
     * writing is allowed or not needed.
     */
    boolean awaitingWriteSettingsGrant;

    /**
     * Updates the status of all switches properly.
     */
    final void refreshSwitchStates() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only orientation_switch is null-checked below, because onCreate may remove it.
        SwitchPreference overlaySwitch = (SwitchPreference)getPreferenceScreen().findPreference("overlay_switch");
        SwitchPreference screenOnSwitch = (SwitchPreference)getPreferenceScreen().findPreference("screen_on_switch");
        SwitchPreference orientationSwitch = (SwitchPreference)getPreferenceScreen().findPreference("orientation_switch");
        SwitchPreference proximitySwitch = (SwitchPreference)getPreferenceScreen().findPreference("proximity_sensor_switch");
        SwitchPreference dimScreen = (SwitchPreference)getPreferenceScreen().findPreference("dim_screen");
        SwitchPreference sound = (SwitchPreference)getPreferenceScreen().findPreference("sound_switch");

        // If it was awaiting a click on accessibility switches, set them.
        if (isAccessibilityServiceEnabled(activity) &&
                OverlayPermission.canDrawOverlays(activity)) {
            // Without the awaiting flag, a granted state leaves the switches as the user set them.
            // Clearing the flag keeps a later refresh from checking switches the user has turned
            // off.
            if (awaitingAccessibilityGrant) {
                overlaySwitch.setChecked(true);
                screenOnSwitch.setChecked(true);
                awaitingAccessibilityGrant = false;
            }
        } else {
            // If either permission is missing, both switches are forced off whatever the flag
            // says. The flag stays set until a grant is seen.
            overlaySwitch.setChecked(false);
            screenOnSwitch.setChecked(false);
        }

        // If is waiting for dim screen, set it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            // From Android M, writing system settings needs a grant, so dim screen cannot stay on
            // without it. Earlier versions go straight to the flag check.
            dimScreen.setChecked(false);
        } else if (awaitingWriteSettingsGrant) {
            dimScreen.setChecked(true);
            awaitingWriteSettingsGrant = false;
        }

        // The sensor switches can only be used while the overlay is on.
        if (orientationSwitch != null) {
            // For example, an unchecked overlay disables orientation, proximity and dim screen.
            // Dim screen also needs an active trial, and sound depends on the trial alone.
            orientationSwitch.setEnabled(overlaySwitch.isChecked());
        }
        proximitySwitch.setEnabled(overlaySwitch.isChecked());
        dimScreen.setEnabled(overlaySwitch.isChecked() && ((MyApplication)activity.getApplication()).isTrialActive());
        sound.setEnabled(((MyApplication)activity.getApplication()).isTrialActive());
    }

    /**
     * Updates the preference state and titles to reflect the trial status,
     * then refreshes the switches. Called from onResume().
     */
    @SuppressLint("NewApi")
    public void updatePreferenceState() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A trial with no time left is no longer treated as a trial.
        if (((MyApplication)activity.getApplication()).isTrialVersion()) {
            if (((MyApplication)activity.getApplication()).getTrialSecondsLeft() == 0) {
                ((MyApplication)activity.getApplication()).setTrialVersion(false);
            }
        }

        SwitchPreference dimScreen = (SwitchPreference)getPreferenceScreen().findPreference("dim_screen");
        SwitchPreference sound = (SwitchPreference)getPreferenceScreen().findPreference("sound_switch");
        PreferenceCategory moreSettings = (PreferenceCategory)getPreferenceScreen().findPreference("more_settings");

        // The trial entry is null once an earlier resume has removed it, hence the null checks.
        // Its click listener is attached before any removal.
        EditTextPreference trial = ((EditTextPreference) moreSettings.findPreference("trial"));
        if (trial != null) {
            trial.setOnPreferenceClickListener(new TrialClickListener(SettingsFragment.this));
        }

        // Not a trial: the trial entry is removed, dim screen and sound get plain titles, and dim
        // screen is enabled only while the overlay is on.
        if (!((MyApplication)activity.getApplication()).isTrialVersion()) {
            if (trial != null) {
                moreSettings.removePreference(trial);
            }
            dimScreen.setEnabled(((SwitchPreference)getPreferenceScreen().findPreference("overlay_switch")).isChecked());
            dimScreen.setTitle(R.string.setting_dim_screen);
            sound.setEnabled(true);
            sound.setTitle(R.string.setting_sound);
        } else if (!((MyApplication)activity.getApplication()).isTrialActive()) {
            if (trial != null) {
                trial.setSummary(getString(R.string.setting_trial_expired_description));
                // Two spaces are appended and the icon replaces only the last one, so it sits one
                // space after the text. For a title of length n, the string has length n+2 and the
                // span covers index n+1 to n+2. Alignment 0 is ALIGN_BOTTOM.
                SpannableStringBuilder spannableTitleBuilder =
                        new SpannableStringBuilder(getString(R.string.setting_trial) + "  ");
                spannableTitleBuilder.setSpan(
                        new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                        spannableTitleBuilder.length() - 1, spannableTitleBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                trial.setTitle(spannableTitleBuilder);
            }
            // setChecked persists false, so these features stay off in the saved preferences while
            // the trial is inactive.
            dimScreen.setChecked(false);
            dimScreen.setEnabled(false);
            SpannableStringBuilder spannableTitleBuilder =
                    new SpannableStringBuilder(getString(R.string.setting_dim_screen) + "  ");
            spannableTitleBuilder.setSpan(
                    new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                    spannableTitleBuilder.length() - 1, spannableTitleBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dimScreen.setTitle(spannableTitleBuilder);
            sound.setChecked(false);
            sound.setEnabled(false);
            spannableTitleBuilder =
                    new SpannableStringBuilder(getString(R.string.setting_sound) + "  ");
            spannableTitleBuilder.setSpan(
                    new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                    spannableTitleBuilder.length() - 1, spannableTitleBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sound.setTitle(spannableTitleBuilder);
        } else {
            if (trial != null) {
                // Days left are rounded up. 1 to 86400 seconds show 1 day, and 86401 shows 2,
                // since (86401 - 1) / 86400 + 1 = 2. Zero seconds shows 0.
                long duration = (((MyApplication)activity.getApplication()).getTrialSecondsLeft() == 0)
                        ? 0 : (((MyApplication)activity.getApplication()).getTrialSecondsLeft() - 1) / 86400 + 1;
                // The day count picks the plural form and also fills the placeholder. The int cast
                // is for the quantity argument.
                trial.setSummary(getResources().getQuantityString(R.plurals.setting_trial_description,
                        (int)duration, duration));

                SpannableStringBuilder spannableSummaryBuilder =
                        new SpannableStringBuilder(getString(R.string.setting_trial) + "  ");
                spannableSummaryBuilder.setSpan(
                        new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                        spannableSummaryBuilder.length() - 1, spannableSummaryBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                trial.setTitle(spannableSummaryBuilder);
            }
            // Active trial: dim screen and sound keep their checked state and get only the icon
            // title. Their enabled state is set by refreshSwitchStates below.
            SpannableStringBuilder spannableTitleBuilder =
                    new SpannableStringBuilder(getString(R.string.setting_dim_screen) + "  ");
            spannableTitleBuilder.setSpan(
                    new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                    spannableTitleBuilder.length() - 1, spannableTitleBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dimScreen.setTitle(spannableTitleBuilder);
            spannableTitleBuilder =
                    new SpannableStringBuilder(getString(R.string.setting_sound) + "  ");
            spannableTitleBuilder.setSpan(
                    new ImageSpan(activity, R.drawable.ic_monetization_on_black_18dp, 0),
                    spannableTitleBuilder.length() - 1, spannableTitleBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sound.setTitle(spannableTitleBuilder);
        }

        // This runs last, so its enabled states for dim screen and sound, which depend on
        // isTrialActive, replace those set in the branches above.
        refreshSwitchStates();
    }

    /**
     * Scans the enabled accessibility services for this app's service id. The argument -1 sets
     * every feedback-type bit, so services of all feedback kinds are listed. Example: package p
     * matches the id p/.MainService.
     */
    public boolean isAccessibilityServiceEnabled(Activity activity) {
        boolean res = false;
        AccessibilityManager manager = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo el : manager.getEnabledAccessibilityServiceList(-1)) {
            if ((activity.getPackageName() + "/.MainService").equals(el.getId())) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Asks the user to enable the accessibility service. The accept button opens system settings
     * and sets the awaiting flag, while the decline button only refreshes, which unchecks the
     * switches.
     */
    public void showAccessibilityDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.accessibility_dialog_title);
        builder.setMessage(R.string.accessibility_dialog_description);
        builder.setPositiveButton(R.string.dialog_positive, new AccessibilityPositiveListener(this));
        builder.setNegativeButton(R.string.dialog_negative, new AccessibilityNegativeListener(this));
        builder.show();
    }

    /**
     * Same flow for the draw-over-other-apps permission. onSharedPreferenceChanged shows it only
     * once the accessibility service is on.
     */
    public void showOverlayDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.draw_over_other_apps_dialog_title);
        builder.setMessage(R.string.draw_over_other_apps_dialog_description);
        builder.setPositiveButton(R.string.dialog_positive, new OverlayPositiveListener(this));
        builder.setNegativeButton(R.string.dialog_negative, new OverlayNegativeListener(this));
        builder.show();
    }

    /**
     * Same flow for writing system settings, which dim screen needs from Android M.
     */
    public void showWriteSettingsDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.write_system_settings_dialog_title);
        builder.setMessage(R.string.write_system_settings_dialog_description);
        builder.setPositiveButton(R.string.dialog_positive, new WriteSettingsPositiveListener(this));
        builder.setNegativeButton(R.string.dialog_negative, new WriteSettingsNegativeListener(this));
        builder.show();
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);

        SwitchPreference proximitySwitch = (SwitchPreference)getPreferenceScreen().findPreference("proximity_sensor_switch");

        PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);

        // The proximity switch's summary depends on whether the device supports the proximity
        // screen-off wake lock, which can be queried from Lollipop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
            proximitySwitch.setSummary(R.string.setting_proximity_sensor_description_lollipop);
        } else {
            // Without the proximity wake lock the GPS proximity option is removed.
            PreferenceCategory overlay_settings = (PreferenceCategory) getPreferenceScreen().findPreference("overlay_settings");
            overlay_settings.removePreference(overlay_settings.findPreference("proximity_sensor_gps"));
            proximitySwitch.setSummary(R.string.setting_proximity_sensor_description);
        }

        SensorManager mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);

        // If there isn't an orientation sensor available.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null &&
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            // If both the rotation vector sensor and the accelerometer are missing, the
            // orientation switch is removed, which is why refreshSwitchStates null-checks it.
            PreferenceCategory overlay_settings = (PreferenceCategory) getPreferenceScreen().findPreference("overlay_settings");
            overlay_settings.removePreference(overlay_settings.findPreference("orientation_switch"));
        }
    }

    @Override
    public void onPause() {
        // While paused, preference writes open no dialogs here. onResume re-reads the whole state
        // anyway.
        super.onPause();

        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the preferences and listen for changes
        updatePreferenceState();
        // Registered after updatePreferenceState, so the setChecked writes made during that
        // refresh do not re-enter onSharedPreferenceChanged and open dialogs.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only turning a switch on prompts. The accessibility service is asked for first, and the
        // overlay permission only once that is on, so one change opens at most one of these two
        // dialogs.
        if ((key.equals("overlay_switch") || key.equals("screen_on_switch")) &&
                sharedPreferences.getBoolean(key, false)) {
            if (!isAccessibilityServiceEnabled(activity)) {
                showAccessibilityDialog();
            } else if (!OverlayPermission.canDrawOverlays(activity)) {
                showOverlayDialog();
            }
        }

        // Dim screen needs the write grant only from Android M, so older versions never prompt.
        if (key.equals("dim_screen") && sharedPreferences.getBoolean(key, false) &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                !Settings.System.canWrite(activity)) {
            showWriteSettingsDialog();
        }

        // The refresh runs even while a dialog is open, so a switch turned on without its
        // permission is unchecked at once. The accept listener's flag checks it again after the
        // grant. Any nested change event from that write reads false and opens no dialog.
        refreshSwitchStates();
    }
}
