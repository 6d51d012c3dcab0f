/*
 * Robolectric tests of the application-info screen and of InfoActivity. The first test taps each
 * row and checks the page type, previous title and website URL in the intent it starts. It then
 * starts InfoActivity with the help intent and checks the asset URL, the title and the back
 * button. The second builds InfoActivity for page type 2 from extras and checks that the title is
 * HTML-escaped, that a missing contributor leaves an empty field, and that the home-button
 * receiver finishes the page.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltalio.android.component.TopBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from cleared singletons, since AppEnvironment.DATA outlives a test's
        // application.
        AppRun.reset();
    }

    /** Taps the row showing the label: PreferenceList acts when the finger lifts. */
    private static Intent tap(Activity info, String label) {
        ViewGroup rows = (ViewGroup) info.findViewById(R.id.container_preference_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.text_for_list);
            if (text != null && text.getText().toString().equals(label)) {
                long now = SystemClock.uptimeMillis();
                // Both events share one timestamp and point (1,1) inside the row; only the pair
                // makes a tap.
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
                // Takes the next started intent off the queue, so consecutive taps each see their
                // own.
                return shadowOf(info).getNextStartedActivity();
            }
        }
        // A label with no matching row fails the test here.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void eachRowOpensItsPageInInfoActivity() {
        Activity info = Robolectric.buildActivity(ApplicationInfoActivity.class).setup().get();
        assertEquals("Application Info", ((TopBar) info.findViewById(R.id.application_info_actionview)).getTitle().toString());

        Intent help = tap(info, "How to use");
        assertEquals(InfoActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(1, help.getIntExtra("type", -1));
        assertEquals("Application Info", help.getStringExtra("prevTitle"));
        // Rows map to types as help 1, package info 0, licence 3 and website 4, matching the open
        // methods.
        assertEquals(0, tap(info, "About this package").getIntExtra("type", -1));
        assertEquals(3, tap(info, "License").getIntExtra("type", -1));
        Intent website = tap(info, "Website");
        assertEquals(4, website.getIntExtra("type", -1));
        assertEquals("https://www.example.com/", website.getStringExtra("url"));

        Activity helpPage = Robolectric.buildActivity(InfoActivity.class, help).setup().get();
        assertEquals("file:///android_asset/en/how_to_use.html",
                shadowOf((WebView) helpPage.findViewById(R.id.info_webview)).getLastLoadedUrl());
        TopBar bar = (TopBar) helpPage.findViewById(R.id.info_actionview);
        assertEquals("How to Use", bar.getTitle().toString());
        // Clicking the bar's first left-hand child must finish the page.
        bar.getLeftContainer().getChildAt(0).performClick();
        assertTrue(helpPage.isFinishing());
    }

    @Test
    public void mapInfoPageIsFilledFromItsExtras() {
        Intent intent = new Intent().putExtra("type", 2).putExtra("title", "River & Mill").putExtra("creator", "Club")
                .putExtra("created", "2014").putExtra("description", "Walk").putExtra("rights", "CC BY")
                .putExtra("contributor", "Trust").putExtra("reference", "https://www.example.com/");
        Activity mapInfo = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        String page = shadowOf((WebView) mapInfo.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL().data;
        // The & in the title extra must appear as &amp; inside the h1.
        assertTrue(page, page.contains("<h1>River &amp; Mill</h1>") && page.contains("<dd>Club</dd>")
                && page.contains("<dd>Trust</dd>"));

        intent.removeExtra("contributor");
        InfoActivity withoutContributor = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        page = shadowOf((WebView) withoutContributor.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL().data;
        // With the extra removed, the dd element stays but is empty.
        assertTrue(page, page.contains("<dt>Contributor</dt><dd></dd>"));
        // HomeButtonReceive is an inner class, so it is created through an InfoActivity instance.
        withoutContributor.new HomeButtonReceive().onReceive(withoutContributor, new Intent());
        assertTrue(withoutContributor.isFinishing());
    }
}
