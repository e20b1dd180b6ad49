/*
 * Reacts to broadcasts on the main thread by calling MainService directly; it keeps no state of
 * its own.
 */
package com.tortefen.gopikapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off stops monitoring; the next window-state change starts it again. Home or recents
 * pressed (system dialogs closed) behind the black overlay brings the watched app back.
 */
class ScreenEventReceiver extends BroadcastReceiver {
    final MainService owner;

    ScreenEventReceiver(MainService owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            owner.stopMonitoring();
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && owner.overlayShown) {
            owner.launchTargetApp();
        }
    }
}
