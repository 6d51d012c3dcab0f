/*
 * Checks analytics: the hits the tracker logs under the Analytics tag for the top menu's screen
 * view and for sendEvent commands, and the session and user ids in shared preferences across a
 * pause and a stop.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    /**
     * Messages of all Analytics log lines so far, oldest first.
     */
    private static List<String> analyticsLog() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    @Test
    public void screensAndEventsReachTheTracker() throws Exception {
        WebView page = (WebView) AppRun.open(AppRun.start(new ArrayList<String>())).findViewById(R.id.cbWebView);
        assertTrue(analyticsLog().toString(), analyticsLog().contains("UA-000000-0 screen=Web#TOPMENU {type=screenview}"));
        // k1, k2 and k3 become the event's action, label and value, with category CUSTOM.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "daltalio.project.internal://sendEvent?k1=menu&k2=like&k3=5");
        assertTrue(analyticsLog().toString(), analyticsLog().contains(
                "UA-000000-0 screen=Web#TOPMENU {type=event, category=CUSTOM, action=menu, label=like, value=5}"));
        // A value that is not a number is expected to be sent as 1.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "daltalio.project.internal://sendEvent?k1=menu&k2=like&k3=many");
        assertTrue(analyticsLog().get(analyticsLog().size() - 1).endsWith("value=1}"));
        // An empty value is also expected to be sent as 1.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "daltalio.project.internal://sendEvent?k1=menu&k2=like&k3=");
        assertTrue(analyticsLog().get(analyticsLog().size() - 1).endsWith("label=like, value=1}"));
    }

    @Test
    public void sessionIdChangesWhenTheAppComesBackToTheForeground() {
        // The ids are read straight from the app's preferences file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("chizuburari_pref", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", "");
        ActivityController<ApplicationInfoActivity> controller = Robolectric.buildActivity(ApplicationInfoActivity.class).setup();
        String session = prefs.getString("sessionId", "");

        // a pause without a stop, as under a dialog, keeps the session
        controller.pause().resume();
        assertEquals(session, prefs.getString("sessionId", ""));
        // A stop followed by restart, start and resume counts as coming back: a new session id is
        // expected, while the user id stays the same and is not empty.
        controller.pause().stop();
        controller.restart().start().resume();
        assertNotEquals(session, prefs.getString("sessionId", ""));
        assertEquals(userId, prefs.getString("userId", ""));
        assertFalse(userId.isEmpty());
    }
}
