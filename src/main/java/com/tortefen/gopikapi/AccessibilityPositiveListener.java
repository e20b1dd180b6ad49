/*
 * Accept button of the accessibility dialog. It closes the dialog, opens the system accessibility
 * settings and sets the owner's awaiting flag, so the refresh on returning checks both overlay
 * switches once access is granted.
 */
package com.tortefen.gopikapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class AccessibilityPositiveListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    AccessibilityPositiveListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        owner.startActivity(intent);
        owner.awaitingAccessibilityGrant = true;
    }
}
