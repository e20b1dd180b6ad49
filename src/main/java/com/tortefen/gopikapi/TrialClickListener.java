/*
 * Click handler for the trial preference. It closes the edit dialog the preference opens on click
 * and hands off to the hosting SettingsActivity's purchase flow.
 */
package com.tortefen.gopikapi;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Starts the purchase process when clicked.
 */
class TrialClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment owner;

    TrialClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = owner.getActivity();
        if (activity != null) {
            ((EditTextPreference) preference).getDialog().dismiss();
            ((SettingsActivity) activity).startPurchase();
        }
        // Returning true marks the click as handled, even when the fragment is detached and
        // nothing happened.
        return true;
    }
}
