/*
 * Accept button of the write-settings dialog. It opens the system page for this package's
 * write-settings permission and sets the fragment's write flag, so the refresh on return checks
 * dim screen.
 */
package com.tortefen.gopikapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class WriteSettingsPositiveListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    WriteSettingsPositiveListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = owner.getActivity();
        // When the fragment is detached, the click is ignored and the dialog stays open.
        if (activity == null) {
            return;
        }
        dialogInterface.dismiss();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        owner.startActivity(intent);
        owner.awaitingWriteSettingsGrant = true;
    }
}
