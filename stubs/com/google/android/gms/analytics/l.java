package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's event builder: a(category) and b(action) set the event, a()
 * builds the hit that Tracker.a records.
 */
public class l {
    private final Map<String, String> hit = new LinkedHashMap<>();

    public l a(String category) {
        hit.put("category", category);
        return this;
    }

    public l b(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> a() {
        return new LinkedHashMap<>(hit);
    }
}
