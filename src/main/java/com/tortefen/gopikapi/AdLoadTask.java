/*
 * Started once billing binds, it runs the blocking checkFullVersion call in doInBackground and
 * then hands control to AdLoadCallback in onPostExecute, whatever the check found.
 */
package com.tortefen.gopikapi;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Asks billing, off the main thread, whether the full version is owned (an owned one makes the
 * app full), then calls the callback on the main thread. Without billing the app stays as it is.
 */
class AdLoadTask extends AsyncTask<Void, Void, Void> {
    final MyApplication application;
    final IInAppBillingService billing;
    final AdLoadCallback callback;

    AdLoadTask(MyApplication application, IInAppBillingService billing, AdLoadCallback callback) {
        this.application = application;
        this.billing = billing;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Billing may have been disconnected and set to null; then, as on a RemoteException,
            // the trial flags stay as they were.
            if (billing != null) {
                application.checkFullVersion(billing);
            }
        } catch (RemoteException e) {
            Log.d("AdLoadTask", "Unable to get purchases " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs even after a skipped or failed check, so the notification decision is still made.
        callback.onLoaded();
    }
}
