package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's tracker. Nothing is sent anywhere: each hit is recorded in
 * the log under the tag "Analytics".
 */
public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Analytics", hit.toString());
    }
}
