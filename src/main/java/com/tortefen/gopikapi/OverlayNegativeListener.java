/*
 * Decline button of the overlay-permission dialog. It closes the dialog and lets the fragment
 * recheck, so the overlay switches end up unchecked without the permission.
 */
package com.tortefen.gopikapi;

import android.content.DialogInterface;

class OverlayNegativeListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    OverlayNegativeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.refreshSwitchStates();
    }
}
