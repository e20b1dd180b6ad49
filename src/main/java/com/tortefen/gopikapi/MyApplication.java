/*
 * Keeps app-wide state shared by the service and the settings screen: a lazily made tracker, a
 * list of running services and two volatile flags for the purchase. checkFullVersion first raises
 * fullVersionOwned and then calls setTrialVersion(false), which takes effect only because that
 * flag is already up. getAdsEnabled and isTrialActive read the result.
 */
package com.tortefen.gopikapi;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the analytics tracker, the running services and the trial. The trial clock starts at the
 * first run and is kept in the default SharedPreferences. The purchase is not kept: billing is
 * asked again (checkFullVersion) each time the service binds it or a purchase returns.
 */
public class MyApplication extends Application {
    static final String SKU_FULL_VERSION = "full_version";
    /**
     * 604800 seconds, the whole trial length.
     */
    static final long TRIAL_SECONDS = 7 * 86400;
    private static final String KEY_TRIAL_START = "trial_start";

    /**
     * Copy-on-write, so services can add or remove themselves from any thread while another
     * iterates.
     */
    private final List<ServiceControl> listeners = new CopyOnWriteArrayList<>();
    private Tracker tracker;
    /**
     * Written by checkFullVersion, which AdLoadTask runs on a background thread, and read on the
     * main thread, hence volatile.
     */
    private volatile boolean trialVersion = true;
    /**
     * Only ever set to true; nothing here clears it while the process lives.
     */
    private volatile boolean fullVersionOwned;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the first run stores the start, so later launches never restart the trial.
        if (!preferences.contains(KEY_TRIAL_START)) {
            preferences.edit().putLong(KEY_TRIAL_START, System.currentTimeMillis()).apply();
        }
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public void addListener(ServiceControl listener) {
        listeners.add(listener);
    }

    public void removeListener(ServiceControl listener) {
        listeners.remove(listener);
    }

    public boolean isTrialVersion() {
        return trialVersion;
    }

    /**
     * Leaving the trial version takes a purchase that billing has confirmed. Without one the app
     * stays a trial, ended or not, so an ended trial cannot be turned into a full version here.
     */
    public void setTrialVersion(boolean trialVersion) {
        // For example, with nothing owned, setTrialVersion(false) gives false || true and the app
        // stays a trial; after a listed purchase it gives false || false.
        this.trialVersion = trialVersion || !fullVersionOwned;
    }

    /** Between 0 and TRIAL_SECONDS, also for a clock set back before the first run. */
    public long getTrialSecondsLeft() {
        long start = PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_TRIAL_START, 0);
        // Example: six days and one second after the start, used is 518401 and 86399 seconds are
        // left; a start of 0, when the key is missing, leaves none.
        long used = (System.currentTimeMillis() - start) / 1000;
        return Math.max(0, TRIAL_SECONDS - Math.max(0, used));
    }

    /** True while the paid features may be used: for a bought version and a running trial. */
    public boolean isTrialActive() {
        return !trialVersion || getTrialSecondsLeft() > 0;
    }

    public boolean getAdsEnabled() {
        return trialVersion;
    }

    /**
     * Asks billing for the user's purchases; an owned full version ends the trial version.
     * Blocks on the store, so the service calls it off the main thread.
     */
    void checkFullVersion(IInAppBillingService billing) throws RemoteException {
        // A missing item list or a response code other than 0 counts as not owned and changes
        // nothing.
        Bundle purchases = billing.getPurchases(3, getPackageName(), "inapp", null);
        ArrayList<String> skus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        if (purchases.getInt("RESPONSE_CODE", -1) == 0 && skus != null && skus.contains(SKU_FULL_VERSION)) {
            fullVersionOwned = true;
            setTrialVersion(false);
        }
    }
}
