package com.ads.sdk;

/**
 * Stand-in for an event of the ad SDK. This stand-in shows no ads, so none is ever sent.
 */
public final class AdEvent {
}
