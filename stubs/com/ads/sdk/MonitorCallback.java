package com.ads.sdk;

/**
 * Stand-in for the ad SDK's callback: told of a crash of the app and of ad events.
 */
public interface MonitorCallback {
    void onCrash();

    void onAdEvent(AdEvent event);
}
