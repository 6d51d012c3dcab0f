/*
 * Stand-in for Google's analytics tracker: it keeps the screen name that is set and logs each hit
 * with its tracking id and screen, so a run shows what was tracked.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName = null;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only logs; the real tracker sends the hit.
        Log.i("Analytics", trackingId + " screen=" + screenName + " " + hit);
    }
}
