package com.ads.sdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's set-up call. The real SDK cannot be had here; this one shows no ads,
 * so there is nothing to set up.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public static void initialize(Context context) {
    }
}
