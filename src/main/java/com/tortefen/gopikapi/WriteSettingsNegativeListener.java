/*
 * Decline button of the write-settings dialog. It closes the dialog and has the fragment recheck,
 * which unchecks dim screen from Android M while writing is still denied.
 */
package com.tortefen.gopikapi;

import android.content.DialogInterface;

class WriteSettingsNegativeListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    WriteSettingsNegativeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.refreshSwitchStates();
    }
}
