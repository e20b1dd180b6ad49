/*
 * Binds billing in onCreate and unbinds in onDestroy; billing stays null until onServiceConnected,
 * so a tap before then only logs. A purchase either goes through the store's checkout and returns
 * in onActivityResult, or goes straight to confirmPurchase. Both paths end in checkFullVersion and
 * a refresh of the fragment.
 */
package com.tortefen.gopikapi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * The launcher activity: shows SettingsFragment and runs the purchase of the full version
 * through the store's billing service, bound the way MainService binds it.
 */
public class SettingsActivity extends Activity implements ServiceConnection {
    /**
     * Request code that marks the checkout's result in onActivityResult.
     */
    static final int REQUEST_PURCHASE = 1001;
    private static final String tag = "SettingsActivity";

    IInAppBillingService billing;
    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new SettingsFragment();
        // The fragment is kept in a field so that confirmPurchase can refresh it after a check.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The explicit package keeps the bind intent aimed at the store's own billing service.
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when no binding exists; catching it lets
        // destroy still complete.
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.d(tag, "Service not bound");
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billing = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billing = null;
    }

    /**
     * Opens the store's checkout for the full version. Where the store gives none (the user
     * backed out, or owns it already), what billing then lists decides at once.
     */
    public void startPurchase() {
        if (billing == null) {
            Log.d(tag, "Billing not connected");
            return;
        }
        try {
            Bundle buy = billing.getBuyIntent(3, getPackageName(), MyApplication.SKU_FULL_VERSION, "inapp", null);
            PendingIntent checkout = buy.getParcelable("BUY_INTENT");
            // Checkout opens only when the response code is 0 and a BUY_INTENT is present.
            if (buy.getInt("RESPONSE_CODE", -1) == 0 && checkout != null) {
                startIntentSenderForResult(checkout.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            } else {
                // Any other answer is settled by asking billing what it lists now.
                confirmPurchase();
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.d(tag, "Unable to start the purchase " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are not read: whatever checkout returned, billing's list
        // decides.
        if (requestCode == REQUEST_PURCHASE) {
            confirmPurchase();
        }
    }

    /** The app becomes full only where billing lists the purchase; the screen then shows it. */
    private void confirmPurchase() {
        try {
            if (billing != null) {
                ((MyApplication) getApplication()).checkFullVersion(billing);
            }
        } catch (RemoteException e) {
            Log.d(tag, "Unable to confirm the purchase " + e.getMessage());
        }
        // Runs even when the check failed or billing is gone, so the screen always reflects the
        // current flags.
        fragment.updatePreferenceState();
    }
}
