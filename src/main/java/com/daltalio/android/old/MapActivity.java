/*
 * Shows a remote map site in a WebView and drives it by loading "javascript:" URLs that call page
 * functions such as appShowLandmarks, with the page's geolocation requests gated by a permission
 * choice saved in default shared preferences. onCreate reads the saved permission flags and finds
 * the views, then setupWebView installs clients and settings and loads the site URL, with a map id
 * from the "kml" extra appended. Menu ids built in onPrepareOptionsMenu are dispatched by
 * onMenuItemSelected to those script calls. onResume and onPause tell the page to watch location
 * and create or release the audio player.
 */
package com.daltalio.android.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalio.android.R;
import com.daltalio.android.TextSource;
import com.daltalio.android.audio.AudioPlayer;
import com.daltalio.android.baseactivity.CBBaseActivity;
import com.daltalio.android.util.AssetReader;

public class MapActivity extends CBBaseActivity implements LocationListener,
        TextSource {
    private WebView webView;

    /**
     * Whether the page may get location; loaded from "FINE_LOCATION_ACCESS_ALLOWED" and updated by
     * setLocationPermission.
     */
    private boolean fineLocationAllowed;

    /**
     * Chooses whether the menu offers item 7 (hide) or item 6 (show).
     */
    private boolean googleMapShown;

    /**
     * Menu items are added only while this is 1; resetMenuState sets it to 0.
     */
    private int menuState;

    private String siteUrl;

    private Handler handler = new Handler();

    private boolean locationWatching;

    private boolean landmarksShown;

    AudioPlayer audioPlayer = null;

    private MapViews mapViews;

    private AssetReader helper;

    /**
     * Whether the user has already been asked; loaded from "IS_SET_FINE_LOCATION_ACCESS_ALLOWED"
     * and set true after the first prompt.
     */
    private boolean locationPermissionAsked;

    /**
     * Type of the object evaluateScript registers as "AndroidCallback"; it declares no methods.
     */
    private interface ScriptCallback {
    }

    /**
     * Registered as "Android" in setupWebView; it declares no members of its own.
     */
    private class AndroidBridge {
    }

    public class HomeButtonReceive extends BroadcastReceiver {

        private Activity activity = MapActivity.this;

        /**
         * Finishes the enclosing map activity for every broadcast delivered to it, whatever the
         * intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            activity.finish();
        }

    }

    /**
     * Without a listener, evaluateScript("appShowLandmarks", null) loads
     * javascript:appShowLandmarks(<joined args>). With one, the listener is registered as
     * "AndroidCallback" and the call becomes AndroidCallback.returnValue(script(args)), so the
     * result is passed to that object.
     */
    private void evaluateScript(String script, ScriptCallback jsListener,
            String... arg) {
        StringBuffer buf = null;
        if (jsListener != null) {
            webView.addJavascriptInterface(jsListener, "AndroidCallback");
            buf = new StringBuffer("javascript:AndroidCallback.returnValue(");
            buf.append(script);
            buf.append("(");
            buf.append(AssetReader.joinNames(arg));
            buf.append("))");
        } else {
            buf = new StringBuffer("javascript:");
            buf.append(script);
            buf.append("(");
            buf.append(AssetReader.joinNames(arg));
            buf.append(")");
        }
        webView.loadUrl(buf.toString());
    }

    private void setLocationPermission(boolean ok) {
        // Only saves once the user has been asked: a dialog answer arrives after
        // locationPermissionAsked was set true, so it is persisted, while menu ids 0 and 1 before
        // any prompt change nothing.
        if (locationPermissionAsked) {
            fineLocationAllowed = ok;
            // The dialog's OK handler sets watching back to true after this call, so the order
            // there matters.
            locationWatching = false;

            SharedPreferences p = PreferenceManager
                    .getDefaultSharedPreferences(MapActivity.this);
            SharedPreferences.Editor e = p.edit();
            e.putBoolean("FINE_LOCATION_ACCESS_ALLOWED", ok);
            e.commit();
        }
    }

    private String callbackName;

    private void resetMenuState() {
        menuState = 0;
    }

    /**
     * Panels are found by child position: the first child of the mapview layout holds the left,
     * center and right panels as children 0, 1 and 2, so reordering the layout breaks these casts.
     */
    private class MapViews {
        private LinearLayout mapLayout;

        private LinearLayout contentLayout;

        private LinearLayout leftPanel;

        private LinearLayout centerPanel;

        private LinearLayout rightPanel;

        private Button backButton;

        private TextView titleView;

        private Button howToUseButton;

        private MapViews() {
            this.mapLayout = (LinearLayout) findViewById(R.id.mapview);
            this.contentLayout = (LinearLayout) mapLayout.getChildAt(0);
            this.leftPanel = (LinearLayout) contentLayout.getChildAt(0);
            this.centerPanel = (LinearLayout) contentLayout.getChildAt(1);
            this.rightPanel = (LinearLayout) contentLayout.getChildAt(2);
            this.backButton = (Button) findViewById(R.id.btn_back_to_map_list);
            this.titleView = (TextView) findViewById(R.id.title);
            this.howToUseButton = (Button) findViewById(R.id.btn_how_to_use);

        }
    }

    private void setupWebView() {
        // the WebViewClient that will receive various notifications and
        // requests.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The audio player gets the first look at each link navigation; anything it does
                // not handle is opened with ACTION_VIEW, and returning true keeps the WebView
                // itself from navigating.
                if (audioPlayer != null && audioPlayer.handleAssetCommand(getAssets(), url)) {
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app for the URL the failure is only logged and the link does
                    // nothing.
                    Log.e("error", "ActivityNotFoundException:" + e.getLocalizedMessage());
                }
                return true;
            }

        });

        // WebChromeClient is used to handle events from javascript
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                    final GeolocationPermissions.Callback callback) {
                // Three cases: not allowed and never asked shows a dialog whose buttons grant or
                // deny; not allowed but already asked denies at once; allowed grants at once. The
                // final false means the decision is not retained by the WebView.
                if (!fineLocationAllowed && !locationPermissionAsked) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLocationPermission(true);
                            callback.invoke(origin, true, false);
                            locationWatching = true;
                        }
                    };

                    DialogInterface.OnClickListener deniedListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLocationPermission(false);
                            callback.invoke(origin, false, false);
                            locationWatching = false;
                        }

                    };
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MapActivity.this);
                    alertBuilder.setTitle(R.string.dialog_title_for_access_fine_location_enable)
                            .setMessage(R.string.dialog_message_for_access_fine_location_enable)
                            .setPositiveButton(
                                    R.string.dialog_positive_label_for_access_fine_location_enable,
                                    okListener)
                            .setNegativeButton(
                                    R.string.dialog_negative_label_for_access_fine_location_enable,
                                    deniedListener).show();

                } else if (!fineLocationAllowed && locationPermissionAsked) {
                    callback.invoke(origin, false, false);
                    locationWatching = false;
                } else {
                    callback.invoke(origin, true, false);
                    locationWatching = true;
                }
                // Runs as soon as the dialog is shown, before any button is pressed, and the
                // persisted flag makes later launches skip the dialog.
                locationPermissionAsked = true;
                SharedPreferences p = PreferenceManager
                        .getDefaultSharedPreferences(MapActivity.this);
                SharedPreferences.Editor e = p.edit();
                e.putBoolean("IS_SET_FINE_LOCATION_ACCESS_ALLOWED", true);
                e.commit();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Geolocation, web database and app cache paths all sit under /data/data/<package name>,
        // in geodatabase, database and cache.
        StringBuffer buf = new StringBuffer("/data/data/");
        buf.append(this.getPackageName());
        buf.append("/geodatabase");
        settings.setGeolocationDatabasePath(buf.toString());
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setDatabaseEnabled(true);
        buf = new StringBuffer("/data/data/");
        buf.append(this.getPackageName());
        buf.append("/database");
        settings.setDatabasePath(buf.toString());
        settings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MiB app cache limit.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        buf = new StringBuffer("/data/data/");
        buf.append(this.getPackageName());
        buf.append("/cache");
        settings.setAppCachePath(buf.toString());
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);
        // Added before the first loadUrl so the page sees it on its first load.
        webView.addJavascriptInterface(new AndroidBridge(), "Android");

        // read the site url from the shared preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(this);
        siteUrl = p.getString("KEY_SITE_URL", null);
        Bundle extra = getIntent().getExtras();
        String mapId = null;
        if (extra != null) {
            mapId = extra.getString("kml");
            if (mapId != null) {
                buf = new StringBuffer(String.valueOf(siteUrl));
                buf.append("&mapID=");
                buf.append(mapId);
                siteUrl = buf.toString();
            }
        }
        this.webView.loadUrl(siteUrl);
    }

    /**
     * Asks the page to go back to its map list and hides the menu items again.
     */
    private void backToMapList() {
        evaluateScript("appBackToMapList", null);
        resetMenuState();
    }

    /**
     * Watching starts only when location access is allowed; otherwise the call does nothing.
     */
    private void startWatchLocation() {
        if (fineLocationAllowed) {
            evaluateScript("appStartWatchLocation", null);
            locationWatching = true;
        }
    }

    /**
     * Stops unconditionally, whether or not access was allowed.
     */
    private void stopWatchLocation() {
        evaluateScript("appStopWatchLocation", null);
        locationWatching = false;
    }

    private void jumpToCurrentLocation() {
        evaluateScript("appJumpToCurrentLocation", null);
    }

    private void showLandmarks() {
        evaluateScript("appShowLandmarks", null);
        landmarksShown = true;
    }

    private void hideLandmarks() {
        evaluateScript("appHideLandmarks", null);
        landmarksShown = false;
    }

    private void showLandmarkCategoryList() {
        evaluateScript("appShowLMCategoryList", null);
    }

    /**
     * Showing and hiding the map both mark location as watched when access is allowed.
     */
    private void showGoogleMap() {
        evaluateScript("appShowLLMap", null);
        googleMapShown = true;
        if (fineLocationAllowed) {
            locationWatching = true;
        }
    }

    private void hideGoogleMap() {
        evaluateScript("appHideLLMap", null);
        googleMapShown = false;
        if (fineLocationAllowed) {
            locationWatching = true;
        }
    }

    private LocationManager locationManager;

    private boolean locationUpdating;

    /**
     * Unregisters this activity from the location manager if one was obtained; the flag is cleared
     * either way.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            System.out.println("called doStopWatchLocation");
            locationManager.removeUpdates(this);
        }
        locationUpdating = false;
    }

    @Override
    public String getDefaultLanguage() {
        return (String) this.getText(R.string.default_language);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new AssetReader(this);
        setContentView(R.layout.map);
        this.mapViews = new MapViews();
        this.webView = (WebView) findViewById(R.id.webview);
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Both flags default to false on first run, so the first geolocation request shows the
        // permission dialog.
        fineLocationAllowed = p.getBoolean("FINE_LOCATION_ACCESS_ALLOWED",
                false);
        locationPermissionAsked = p.getBoolean(
                "IS_SET_FINE_LOCATION_ACCESS_ALLOWED", false);
        resetMenuState();
        // Must follow the findViewById calls, since setupWebView dereferences webView and loads
        // the site immediately.
        setupWebView();
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the page history is empty, back asks whether to exit; otherwise it returns to the
        // map list by script instead of webView.goBack. Back is consumed in both cases, and the
        // dialog's negative button only closes it.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (!this.webView.canGoBack()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_message_to_exit_app)
                        .setPositiveButton(R.string.dialog_yes_to_exit_app,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        MapActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(R.string.dialog_no_to_exit_app,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                    }
                                }).show();
            } else {
                backToMapList();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float accuracy = location.getAccuracy();
        // Numbers are passed unquoted: latitude 35.5, longitude 139.7 and accuracy 12 give the
        // arguments "35.5", "139.7" and "12.0".
        String[] args = new String[] { String.valueOf(lat),
                String.valueOf(lng), String.valueOf(accuracy) };
        if (callbackName != null && callbackName != "")
            evaluateScript(callbackName, null, args);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        // Ids 0 and 1 break out of the switch to reload the site and reset the menu; every other
        // id, including unknown ones, returns true at once. onPrepareOptionsMenu adds ids 6 to 9.
        switch (item.getItemId()) {
        case 0:
            setLocationPermission(true);
            break;
        case 1:
            setLocationPermission(false);
            break;
        case 8:
            showLandmarkCategoryList();
            return true;

        case 9:
            jumpToCurrentLocation();
            return true;

        case 2:
            startWatchLocation();
            return true;

        case 3:
            stopWatchLocation();
            return true;

        case 4:
            showLandmarks();
            return true;

        case 5:
            hideLandmarks();
            return true;

        case 6:
            showGoogleMap();
            return true;

        case 7:
            hideGoogleMap();
            return true;

        default:
            return true;
        }

        webView.loadUrl(siteUrl);
        resetMenuState();
        return true;
    }

    @Override
    protected void onPause() {
        stopLocationUpdates();
        // After native updates stop, tells the page's startWatchLocation to use the callback name
        // 'onLocationStoped'.
        webView.loadUrl("javascript:startWatchLocation('onLocationStoped')");
        super.onPause();
        // The player is released after super.onPause and rebuilt by onResume.
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
            audioPlayer = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean status = super.onPrepareOptionsMenu(menu);
        menu.clear();

        if (menuState == 1) {
            MenuItem menuItem = null;

            menuItem = menu.add(0, 9, 1,
                    R.string.menu_show_fine_location);
            menuItem.setIcon(R.drawable.nav_btn_autogpsoff_selector);

            menuItem = menu.add(0, 8,
                    1, R.string.menu_select_landmark);
            menuItem.setIcon(R.drawable.nav_btn_pin_off_selector);

            if (googleMapShown) {
                menuItem = menu
                        .add(0, 7, 2,
                                R.string.menu_hide_google_map);
                menuItem.setIcon(R.drawable.nav_btn_map_to_illust_selector);
            } else {
                menuItem = menu
                        .add(0, 6, 2,
                                R.string.menu_show_google_map);
                menuItem.setIcon(R.drawable.nav_btn_map_to_gmap_selector);
            }
        }

        return status;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any disabled provider shows the same dialog with only an OK button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getText(R.string.app_name));
        dialog.setMessage(getText(R.string.location_service_is_not_enabled));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    protected void onResume() {
        // The page watches location with the callback name 'onLocationChanged'; a player released
        // by onPause is recreated here.
        webView.loadUrl("javascript:startWatchLocation('onLocationChanged')");
        super.onResume();
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }
    }

    @Override
    public void onStatusChanged(final String provider, final int status,
            final Bundle extras) {
        String statusString = null;
        // Statuses outside the three known ones return without logging.
        switch (status) {
        case LocationProvider.AVAILABLE:
            statusString = "AVAILABLE";
            break;
        case LocationProvider.OUT_OF_SERVICE:
            statusString = "OUT_OF_SERVICE";
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            statusString = "TEMPORARILY_UNAVAILABLE";
            break;
        default:
            return;
        }
        Log.d("LOCATION", statusString);
    }

}
