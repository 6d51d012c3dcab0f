/*
 * Drives the map screen under Robolectric and checks the JavaScript URLs that the activity loads
 * into its WebView. The screen is opened with a map tag looked up in the imported content. Each
 * test plays the page's side by calling the object registered as the page's "Android" JavaScript
 * interface, then reads the URL the activity loaded next. Bridge calls and URL checks must
 * alternate in this order, because each check sees only the last URL loaded.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.map.CBMapBaseViewActivity;
import com.daltalio.android.map.MapScriptBridge;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Built fresh for each test by setUp.
     */
    private CBMapBaseViewActivity activity;
    /**
     * Shadow of the map WebView; it is read for the last URL the activity loaded.
     */
    private ShadowWebView page;
    /**
     * Calling this object's methods plays the part of the map page's script answering the
     * activity.
     */
    private MapScriptBridge bridge;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // The content must be started before the next statement, because the map extra comes from
        // AppEnvironment's system tags.
        AppRun.start(new ArrayList<String>());
        Intent intent = new Intent().putExtra("map",
                AppEnvironment.DATA.getSystemTags().findFirst("http://content.maps.example/riverside.kml"));
        // setup() runs the activity through create, start and resume, so the first page URL is
        // already loaded when the test starts.
        activity = Robolectric.buildActivity(CBMapBaseViewActivity.class, intent).setup().get();
        page = shadowOf((WebView) activity.findViewById(R.id.mapView));
        bridge = (MapScriptBridge) page.getJavascriptInterface("Android");
    }

    /**
     * Idles the main looper first, so that work queued on it by a click or a bridge call has run
     * before the last URL is read.
     */
    private String lastCall() {
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastLoadedUrl();
    }

    @Test
    public void mapPageIsInitialisedWithTheKmlAndItsExternalLandmarks() {
        assertEquals("Riverside Walk", ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());
        // The first page is the illustrated map type; the KML is sent only after the page reports
        // that it has loaded.
        assertEquals("file:///android_asset/map/map.html?type=illust", lastCall());
        bridge.onHtmlLoaded("");
        String init = lastCall();
        // the illustrated page takes the map's name before its KML
        assertTrue(init, init.startsWith("javascript:initializeMapWithMapRegion(\"riverside\",\"<?xml"));
        // All three texts must be inside the one call; the backslash-escaped quotes show that the
        // KML is passed as a JavaScript string literal.
        assertTrue(init, init.contains("Stone Bridge") && init.contains("Bridge Cafe") && init.contains("<Style id=\\\"cafe\\\">"));
    }

    @Test
    public void landmarkPanelOpensAndCloses() {
        // Both arguments are JSON objects keyed by language; the English entries are expected as
        // the panel's title and body.
        bridge.showLandmarkContent("{\"en\":\"Stone Bridge\"}", "{\"en\":\"<p>The oldest bridge.</p>\"}");
        // Idling lets main-thread work from the bridge call run before the panel is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CBLandmarkView).getVisibility());
        assertEquals("Stone Bridge", ((TextView) activity.findViewById(R.id.landmarkTitleView)).getText().toString());
        // The body arrives as HTML, so only its text, trimmed, is compared.
        assertEquals("The oldest bridge.", ((TextView) activity.findViewById(R.id.landmarkView)).getText().toString().trim());

        TextView close = (TextView) activity.findViewById(R.id.landmarkCloseBtn);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.CBLandmarkView).getVisibility());
        assertEquals("javascript:unselectLandMark();", lastCall());
    }

    @Test
    public void mapTypeSwitchesAndKeepsTheRegion() {
        // Switching type first asks the page for its current region and waits for the answer.
        activity.findViewById(R.id.changeMapBtn).performClick();
        assertEquals("javascript:Android.getMapRegionCallback(getMapRegion());", lastCall());
        // The region answer makes the activity load the other map type.
        bridge.getMapRegionCallback("{\"lat\":35.685,\"lng\":139.765}");
        assertEquals("file:///android_asset/map/map.html?type=standard", lastCall());
        bridge.onHtmlLoaded("");
        String init = lastCall();
        // the standard page takes the KML first, and the region that was saved
        assertTrue(init, init.startsWith("javascript:initializeMapWithMapRegion(\"<?xml"));
        // The saved region comes back as an escaped JSON string argument after the KML.
        assertTrue(init, init.contains(",\"{\\\"lat\\\":35.685,\\\"lng\\\":139.765}\","));

        // A second answer switches back to the illustrated type.
        bridge.getMapRegionCallback("{\"lat\":35.685,\"lng\":139.765}");
        assertEquals("file:///android_asset/map/map.html?type=illust", lastCall());
        // A configuration change asks the page to reapply the region; the answer false is expected
        // to bring up the outside-map alert.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertTrue(lastCall().startsWith("javascript:Android.setViewWithMapRegionCallback(setViewWithMapRegion("));
        bridge.setViewWithMapRegionCallback("false");
        assertEquals("You are outside this map.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gpsFollowsTheLocationWhileItIsOnTheMap() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The first press turns following on; each location fix is then sent to the page, which
        // reports whether it lies inside the map.
        activity.findViewById(R.id.gpsBtn).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681);
        fix.setLongitude(139.762);
        shadowOf(locations).simulateLocation(fix);
        // The coordinates go into an unquoted JavaScript object literal.
        assertEquals("javascript:Android.getLocationDataCallback(getLocationData({lat:35.681,lng:139.762}));", lastCall());

        // inMap true pans the map to the fix; inMap false shows the alert instead.
        bridge.getLocationDataCallback("{\"inMap\":true}");
        assertEquals("javascript:Android.panToLatLngCallback(panToLatLng({lat:35.681,lng:139.762}));", lastCall());
        bridge.getLocationDataCallback("{\"inMap\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are outside this map.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second press turns following off and hides the marker; the last URL is then expected
        // to stay unchanged after a fix, so fixes are no longer sent.
        activity.findViewById(R.id.gpsBtn).performClick();
        assertEquals("javascript:hideLocationMarker();", lastCall());
        shadowOf(locations).simulateLocation(fix);
        assertEquals("javascript:hideLocationMarker();", lastCall());

        activity.findViewById(R.id.gpsBtn).performClick();
        // With following on again, disabling the GPS provider is expected to bring up the service
        // alert.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The location service is not enabled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void infoButtonOpensTheMapsInfo() {
        activity.findViewById(R.id.infoBtn).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(CBMapInfoViewActivity.class.getName(), info.getComponent().getClassName());
        // The info screen gets the map's identifier, the same URL its tag was found by.
        assertEquals("http://content.maps.example/riverside.kml", info.getStringExtra("identifier"));
    }
}
