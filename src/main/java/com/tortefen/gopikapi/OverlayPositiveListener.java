/*
 * Accept button of the overlay-permission dialog. It opens the system page for this package's
 * overlay permission and marks the fragment as awaiting a grant, so the next refresh can check
 * both overlay switches.
 */
package com.tortefen.gopikapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class OverlayPositiveListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    OverlayPositiveListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = owner.getActivity();
        // When the fragment is detached there is no package name for the URI, so the click does
        // nothing and the dialog stays open.
        if (activity == null) {
            return;
        }
        dialogInterface.dismiss();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        owner.startActivityForResult(intent, 1234);
        owner.awaitingAccessibilityGrant = true;
    }
}
