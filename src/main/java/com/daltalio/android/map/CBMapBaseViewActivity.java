/*
 * Displays one map in a WebView whose page is driven through MapScriptBridge, with buttons for
 * closing landmark details, switching the map type, following GPS and opening the map info.
 * onCreate reads the CBELMap from the "map" extra, wires the opener, bridge and buttons, then
 * loads the illustrated page; toggleMapType flips standardMapShown and reloads. GPS fixes go to
 * the bridge. Its answer arrives in onLocationDataReceived and is posted to the main thread before
 * a marker is drawn or an out-of-map message is shown.
 */
package com.daltalio.android.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daltalio.android.CBHelpViewActivity;
import com.daltalio.android.CBMapInfoViewActivity;
import com.daltalio.android.ContentOpener;
import com.daltalio.android.R;
import com.daltalio.android.baseactivity.CBActionBarBaseActivity;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.util.ActivityLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the map of the "map" extra on the map page, driven through MapScriptBridge: landmark
 * details, the GPS position, the switch between the illustrated and the standard map, and the
 * map's info.
 */
public class CBMapBaseViewActivity extends CBActionBarBaseActivity implements LocationDataListener, LocationListener {
    /**
     * Set in onCreate from the "map" extra and dereferenced right away, so the extra is required.
     */
    CBELMap map = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; the bridge reaches it through getMainHandler.
     */
    private final Handler mainHandler = new Handler();
    private MapScriptBridge bridge = null;
    private ContentOpener opener = null;
    private WebView webView = null;
    private LocationManager locationManager = null;
    /**
     * The latest GPS fix. onLocationDataReceived reads only inMap from the page's answer and takes
     * the position from here.
     */
    private Location lastLocation = null;
    /**
     * False shows the illustrated map; the page URL carries it as type=standard or type=illust.
     */
    private boolean standardMapShown = false;
    /**
     * Whether GPS following is on; onResume restarts updates from it after onPause has removed
     * them.
     */
    private boolean locationShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbmapbaseview);
        setupTopBar();
        map = (CBELMap) getIntent().getSerializableExtra("map");
        setTitle(map.getTitle());
        MapLocator mapLocator = new MapLocator();
        mapLocator.setUrl(map.identifier);
        pageName = "Map" + mapLocator.getLocalPath();

        opener = ActivityLoader.createUrlOpener();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        webView = (WebView) findViewById(R.id.mapView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Uses the help viewer's link routing, so links in the map page go through the same
        // opener.
        webView.setWebViewClient(CBHelpViewActivity.linkRouter(this, opener));
        bridge = new MapScriptBridge(this);
        bridge.attachWebView(webView);
        bridge.setListener(this);
        bridge.needsReload(map.identifier);

        findViewById(R.id.landmarkCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.CBLandmarkView).setVisibility(View.GONE);
                bridge.unselectLandmark();
            }
        });
        findViewById(R.id.changeMapBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends a region request to the bridge; nothing here changes
                // standardMapShown.
                bridge.requestMapRegion();
            }
        });
        findViewById(R.id.gpsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocation(!locationShown);
            }
        });
        findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class is resolved by simple name through ActivityLoader, and the info screen
                // looks the map up again by this identifier.
                Intent intent = new Intent(getApplication(),
                        ActivityLoader.resolveActivityClass(CBMapInfoViewActivity.class.getSimpleName()));
                intent.putExtra("identifier", map.identifier);
                startActivity(intent);
            }
        });
        loadMapPage();
    }

    /**
     * Loads the page of the map type shown; the button shows the type that it switches to.
     */
    private void loadMapPage() {
        ((ImageButton) findViewById(R.id.changeMapBtn)).setImageResource(standardMapShown
                ? R.drawable.nav_btn_map_to_illust_selector : R.drawable.nav_btn_map_to_gmap_selector);
        webView.loadUrl("file:///android_asset/map/map.html?type=" + (standardMapShown ? "standard" : "illust"));
    }

    boolean isStandardMapShown() {
        return standardMapShown;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    /** Called from the page's thread too, so the WebView is reached on the main thread. */
    void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    void toggleMapType() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The flip and reload run together on the UI thread, so the button image and the
                // page URL always match the new state.
                standardMapShown = !standardMapShown;
                loadMapPage();
            }
        });
    }

    /** The bridge shows the out-of-map message from the page's thread. */
    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The qualified super call reaches the base-class display and not this override,
                // which would post itself again without end.
                CBMapBaseViewActivity.super.showMessage(message);
            }
        });
    }

    void showLandmark(String title, String content) {
        ((TextView) findViewById(R.id.landmarkTitleView)).setText(title);
        ((TextView) findViewById(R.id.landmarkView)).setText(Html.fromHtml(content));
        // The landmark content is HTML markup, rendered as styled text through Html.fromHtml.
        findViewById(R.id.CBLandmarkView).setVisibility(View.VISIBLE);
    }

    private void showLocation(boolean shown) {
        locationShown = shown;
        ((ImageButton) findViewById(R.id.gpsBtn)).setImageResource(shown
                ? R.drawable.nav_btn_autogpson_selector : R.drawable.nav_btn_autogpsoff_selector);
        // Turning on only requests updates; the marker appears once the page confirms that a fix
        // lies on the map. Turning off also hides the marker.
        if (shown) {
            startLocationUpdates();
        } else {
            locationManager.removeUpdates(this);
            bridge.hideLocationMarker();
        }
    }

    private void startLocationUpdates() {
        // GPS provider only, at most about once per 1000 ms, with a minimum distance of 0 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected boolean handleOrientation(int orientation) {
        // A rotation asks the page to restore its map region.
        bridge.restoreMapRegion();
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the request so the answer is paired with it; a newer fix replaces it
        // before the answer arrives.
        lastLocation = location;
        bridge.requestLocationData(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        showMessage((String) getText(R.string.location_service_is_not_enabled));
    }

    /**
     * The page answers whether the last fix lies on the map.
     */
    @Override
    public void onLocationDataReceived(final String locationJSON) {
        mainHandler.post(new Runnable() {
            public void run() {
                boolean inMap = false;
                try {
                    inMap = new JSONObject(locationJSON).getBoolean("inMap");
                } catch (JSONException e) {
                    Log.e("error", "Error: parse JSON of the location data.");
                }
                if (inMap) {
                    // The marker is placed first, then the map pans to the same fix.
                    bridge.showLocationMarker(lastLocation);
                    bridge.panToLocation(lastLocation);
                } else {
                    showMessage((String) getText(R.string.dialog_message_for_out_of_map));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        opener.attach(this);
        if (locationShown) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        opener.release();
        // Updates stop on every pause, even when following is off; onResume restarts them only if
        // locationShown.
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The web view is detached from the bridge before the activity is torn down.
        bridge.clearWebView();
        super.onDestroy();
    }
}
