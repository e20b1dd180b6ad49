/*
 * Carries the bound billing interface into MainService.adHelper and clears it on disconnect, so
 * readers of adHelper must allow for null.
 */
package com.tortefen.gopikapi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Hands the bound billing service to MainService and starts the purchase check once connected.
 */
class MainServiceConnection implements ServiceConnection {
    final MainService owner;

    MainServiceConnection(MainService owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.adHelper = IInAppBillingService.Stub.asInterface(service);
        // The purchase check starts only here, once adHelper holds the interface it will ask.
        owner.startAdLoad();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.adHelper = null;
    }
}
