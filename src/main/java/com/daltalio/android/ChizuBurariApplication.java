/*
 * Application object that owns a lazily built Google Analytics tracker and keeps user and session
 * identifiers in the "chizuburari_pref" preferences. It registers itself for activity lifecycle
 * callbacks and counts started minus stopped activities. Each time that count rises from zero, a
 * new random session UUID is stored. On startup it may write a random user UUID.
 */
package com.daltalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

public class ChizuBurariApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Built on the first getTracker call and reused after that.
     */
    Tracker tracker = null;
    private SharedPreferences prefs;

    /**
     * Synchronized so that concurrent first calls build only one tracker. Auto activity tracking
     * is off, so screens are reported only through trackScreen.
     */
    public synchronized Tracker getTracker() {
        if(tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getApplicationContext().getString(R.string.ga_trackingId));
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(false);
        }
        return tracker;
    }

    /**
     * activity is unused. The screen name stays set on the shared tracker and applies to later
     * hits as well.
     */
    public void trackScreen(Activity activity, String path) {
        getTracker().setScreenName(path);
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Counts starts minus stops. Zero means no activity is visible, so the next start begins a new
     * session.
     */
    private int activityCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Switching from activity A to activity B starts B (count 2) before A stops (count 1), so
        // no new session begins. Only a start after every activity has stopped creates a new ID.
        if(activityCount == 0)
        {
            prefs = getSharedPreferences("chizuburari_pref", Context.MODE_PRIVATE);
            String id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sessionId", id);
            // commit writes the preference synchronously before the count is raised.
            editor.commit();
            Log.d("ChizuBurariApplication", id);
        }
        ++activityCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --activityCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered in onCreate, before any activity starts, so the count begins at zero.
        registerActivityLifecycleCallbacks(this);

        prefs = getSharedPreferences("chizuburari_pref", Context.MODE_PRIVATE);
        if(prefs.getString("userId", "") == "")
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("userId", UUID.randomUUID().toString());
            editor.commit();
        }
    }
}
