/*
 * Decline button of the accessibility dialog. It closes the dialog and has the fragment recheck
 * its switches, which unchecks the overlay switches while a permission is missing.
 */
package com.tortefen.gopikapi;

import android.content.DialogInterface;

class AccessibilityNegativeListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    AccessibilityNegativeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.refreshSwitchStates();
    }
}
