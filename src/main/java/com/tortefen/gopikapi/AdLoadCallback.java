/*
 * Runs from AdLoadTask's onPostExecute on the main thread, after the purchase check. By then
 * isTrialActive already counts a version that billing listed as bought, so such a user gets no
 * notification.
 */
package com.tortefen.gopikapi;

/**
 * Takes the purchase check's answer: an unpaid trial that has ended, with ads on and a network,
 * gets the trial notification.
 */
class AdLoadCallback {
    final MainService owner;

    AdLoadCallback(MainService owner) {
        this.owner = owner;
    }

    void onLoaded() {
        MyApplication application = (MyApplication) owner.getApplication();
        if (!application.isTrialActive() && application.getAdsEnabled() &&
                OverlayPermission.isNetworkConnected(owner)) {
            OverlayPermission.showTrialNotification(owner);
        }
    }
}
