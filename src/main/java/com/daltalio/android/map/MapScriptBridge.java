/*
 * Drives a KML map page in a WebView by loading "javascript:" URLs through the owning activity,
 * and takes the page's calls through methods registered as "Android". needsReload records the
 * requested name and, for a new .kml file, reads it and splices in external landmarks.
 * onHtmlLoaded then hands the stored name and content, data base URL, saved region and initial
 * state to initMap. Calls whose result matters are wrapped as Android.<callback>(script(...)) so
 * the page's return value reaches the matching callback. getMapRegionCallback saves the region and
 * toggles the map type, and restoreMapRegion later sends it back.
 */
package com.daltalio.android.map;

import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.util.AppUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the javascript calls for the KML map drawing.
 */
public class MapScriptBridge {

    /**
     * Owning activity; it supplies the initial landmark id, the map type test, loadUrl for every
     * script, the main-thread handler and message display.
     */
    protected CBMapBaseViewActivity activity = null;

    /**
     * Set by attachWebView and cleared by clearWebView; scripts go through activity.loadUrl, so
     * this reference only serves to add and remove the "Android" interface.
     */
    protected WebView webView = null;

    protected GeocodedLocations locations = null;

    /**
     * Raw region string last reported by getMapRegionCallback; it stays null until the first
     * report, and initMap and setViewWithRegion quote their own copies rather than this field.
     */
    protected String mapRegion = null;

    /**
     * Last argument for the first initializeMapWithMapRegion call; onHtmlLoaded resets it to "{}"
     * after use, so an initial landmark selection is sent only once.
     */
    protected String initialState = "{}";

    /**
     * Last .kml name passed to initMap; needsReload treats a different .kml name as new.
     */
    protected String currentKmlFile = "";

    /**
     * Last name starting with "Type" passed to initMap; a different Type name makes needsReload
     * return true.
     */
    protected String currentCategory = "";

    private LocationDataListener listener;

    /**
     * Number of "Type" names seen by needsReload since the last new .kml file or the last other
     * name; two or more forces a reload on the next other name.
     */
    private int typeChangeCount = 0;

    /**
     * Example: initialLM "abc" builds {"categoryToSelect":"abc"}, then quoting the whole buffer
     * gives "{\"categoryToSelect\":\"abc\"}", a JavaScript string holding JSON. A null or empty
     * initialLM keeps the default "{}".
     */
    public MapScriptBridge(CBMapBaseViewActivity activity) {
        this.activity = activity;
        String lm = this.activity.map.initialLM;
        if (lm != null && lm.length() > 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("{");
            buf.append("\"categoryToSelect\":");
            buf.append(JSONObject.quote(this.activity.map.initialLM));
            buf.append("}");
            this.initialState = JSONObject.quote(buf.toString());
        }
        locations = new GeocodedLocations();
        // Assigned after the field initializer has run, so this file URL replaces the "." default
        // for every later initMap.
        dataBaseUrl = "file://" + AppEnvironment.DATA.getDataPath();
    }

    /**
     * Updates the current file or category first, so needsReload decisions after this call compare
     * against what the page was just given.
     */
    private void initMap(String kmlName, String kmlContent, String dataBaseUrl,
            String mapRegion, String initialJSONState) {
        if (kmlName.endsWith(".kml")) {
            currentKmlFile = kmlName;
        } else if (kmlName.startsWith("Type")) {
            currentCategory = kmlName;
        }

        kmlContent = kmlContent.replaceAll("\n", "");
        kmlContent = kmlContent.replaceAll(".png</href>", "@2x.png</href>");

        final String kmlURL = kmlName.replaceAll("http://.+?/", "")
                .replace(".kml", "");

        // The parameter shadows the field, so only the local copy is quoted and the stored region
        // stays raw for later reuse.
        if (mapRegion != null) {
            mapRegion = JSONObject.quote(mapRegion);
        }

        String[] args = null;
        // The two map types take content and URL in opposite order in the first two positions; the
        // data URL, region and state follow in the same places.
        if (activity.isStandardMapShown()) {
            args = new String[] { JSONObject.quote(kmlContent),
                    JSONObject.quote(kmlURL),
                    JSONObject.quote(dataBaseUrl), mapRegion, initialJSONState, };

        } else {
            args = new String[] {
                    JSONObject.quote(kmlURL),
                    JSONObject.quote(kmlContent),
                    JSONObject.quote(dataBaseUrl), mapRegion, initialJSONState, };

        }
        callScript("initializeMapWithMapRegion", args);
    }

    /**
     * Builds name(args) with the arguments joined by AppUtils.joinStrings; each argument must
     * already be valid JavaScript, which is why callers quote their strings.
     */
    private void callScript(String script, String[] args) {
        StringBuffer scriptBuffer = new StringBuffer(script);
        String arg = AppUtils.joinStrings(args);
        scriptBuffer.append("(");
        scriptBuffer.append(arg);
        scriptBuffer.append(")");
        evaluateJs(scriptBuffer.toString());
    }

    /**
     * Example: requestMapRegion yields Android.getMapRegionCallback(getMapRegion(...)), so the
     * page's return value is passed straight into the bridge method of that name; this needs the
     * "Android" interface from attachWebView.
     */
    private void callAndroidWithCallback(String script, String[] args,
            String callbackName) {
        StringBuffer scriptBuffer = new StringBuffer("Android");
        scriptBuffer.append(".");
        scriptBuffer.append(callbackName);
        scriptBuffer.append("(");
        scriptBuffer.append(script);
        scriptBuffer.append("(");
        String arg = AppUtils.joinStrings(args);
        scriptBuffer.append(arg);
        scriptBuffer.append("))");
        evaluateJs(scriptBuffer.toString());
    }

    /**
     * Every script is sent as a URL of the form javascript:<call>; through the activity rather
     * than through webView.
     */
    private void evaluateJs(String script) {
        StringBuffer scriptBuffer = new StringBuffer("javascript:");
        scriptBuffer.append(script);
        activity.loadUrl(scriptBuffer.toString() + ";");
    }

    /**
     * Produces a JavaScript object literal with bare keys, not JSON: latitude 35.5 and longitude
     * 139.7 give {lat:35.5,lng:139.7}, passed unquoted so the page receives an object.
     */
    String latLngJson(Location locationSource) {
        double lat = locationSource.getLatitude();
        double lng = locationSource.getLongitude();
        StringBuffer m = new StringBuffer("{lat:");
        m.append(lat);
        m.append(",lng:");
        m.append(lng);
        m.append("}");
        return m.toString();
    }

    private String dataBaseUrl = ".";

    /**
     * Preference is the exact language key, then "en", then the first key the iterator yields; a
     * match on the language stops the loop. Example with language "fr": {"ja":"A","en":"B"} gives
     * "B", {"de":"C"} gives "C", and {} gives "".
     */
    protected String pickLocalizedString(String json, String language) {
        String localizedString = "";
        try {
            JSONObject jsonObj = new JSONObject(json);
            Iterator<?> keys = jsonObj.keys();

            String localizedTitle = null;
            String anyTitle = null;
            String enTitle = null;

            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (anyTitle == null) {
                    anyTitle = jsonObj.getString(key);
                }
                if (enTitle == null) {
                    if (key.equals("en")) {
                        enTitle = jsonObj.getString(key);
                    }
                }

                if (key.equals(language)) {
                    localizedTitle = jsonObj.getString(key);
                    break;
                }
            }

            if (localizedTitle != null) {
                localizedString = localizedTitle;
            } else if (enTitle != null) {
                localizedString = enTitle;
            } else if (anyTitle != null) {
                localizedString = anyTitle;
            }
        } catch (JSONException e) {
            // Any parse or lookup failure returns "", since localizedString is only assigned after
            // the loop finishes.
            Log.e("error", "Error: parse JSON file for Landmark Content.");
        }
        return localizedString;
    }

    /**
     * Removes the interface from the attached view, if any, and drops the reference either way.
     */
    void clearWebView() {
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
        }
        webView = null;
    }

    void attachWebView(WebView webView) {
        this.webView = webView;
        this.webView.addJavascriptInterface(this, "Android"); 
    }
    
    public void setListener(LocationDataListener listener) {
        this.listener = listener;
    }

    /**
     * Name last passed to needsReload, whichever branch it took; onHtmlLoaded hands it to initMap.
     */
    String kmlName = null;

    String kmlUrl = null;

    // A new KML file is read and merged with its external landmarks;
    // other names only need a reload after repeated category switches.
    boolean needsReload(String name) {
        // Stored before any branch, so even a name that needs no reload is the one the next page
        // load initializes with.
        this.kmlName = name;
        // A .kml name equal to currentKmlFile skips this branch and the Type branch, landing in
        // the final count check.
        if (name.endsWith(".kml") && !currentKmlFile.equals(name)) {
            MapLocator locator = new MapLocator();
            locator.setUrl(name);
            String text = AppUtils
                    .readFileText(locator.getPath());
            text = text.replaceAll("\n", "");

            CBELMap map = new CBELMap();
            map.setIdentifier(name);
            StringBuffer buf = new StringBuffer(text);
            // The file must contain "</Document>"; otherwise indexOf gives -1 and insert throws
            // StringIndexOutOfBoundsException. The landmarks go just before the closing tag so
            // they sit inside the document.
            int pos = buf.indexOf("</Document>");
            buf.insert(pos, map.getExternalLandmarks());
            kmlContent = buf.toString();

            typeChangeCount = 0;
            return true;
        } else if (name.startsWith("Type")) {
            // A Type name asks for a reload only when it differs from the current category, but
            // every Type request is counted.
            boolean needsReload = !currentCategory.equals(name);
            typeChangeCount++;
            return needsReload;
        }

        // Trace: after a.kml (count 0), Type1 and Type2 raise the count to 2; asking for a.kml
        // again then lands here, returns true and resets the count to 0.
        boolean needsReload = typeChangeCount >= 2;
        typeChangeCount = 0;
        return needsReload;
    }

    /**
     * Sends back the region saved by getMapRegionCallback; before any report this passes null.
     */
    void restoreMapRegion() {
        setViewWithRegion(mapRegion);

    }

    /**
     * KML text with external landmarks merged in, built by needsReload for a new .kml name; null
     * until then, and reused unchanged for other names.
     */
    String kmlContent = null;

    void setViewWithRegion(String mapRegion) {
        // A null region goes through as a null argument instead of a quoted string; the page's
        // answer arrives at setViewWithMapRegionCallback.
        String[] args = new String[] { (mapRegion == null) ? mapRegion : JSONObject.quote(mapRegion) };
        callAndroidWithCallback("setViewWithMapRegion",
                args,
                "setViewWithMapRegionCallback");

    }

    void unselectLandmark() {
        callScript("unselectLandMark", new String[] {});

    }

    void hideLocationMarker() {
        callScript("hideLocationMarker", new String[] {});
    }



    void hideLandmarkCategory(String categoryId) {
        // A null id becomes an empty argument string instead of a quoted id.
        String[] args = new String[] { (categoryId == null) ? "" : JSONObject.quote(categoryId) };
        callScript("hideLandmarkCategory"
                , args);

    }

    /**
     * Starts the round trip that ends in getMapRegionCallback, which saves the region and toggles
     * the map type.
     */
    void requestMapRegion() {
        callAndroidWithCallback("getMapRegion",
                new String[] {},
                "getMapRegionCallback");
    }

    public void panToLocation(Location pointLocation) {
        String[] args = new String[] { latLngJson(pointLocation) };
        callAndroidWithCallback("panToLatLng",
                args,
                "panToLatLngCallback");
    }

    /**
     * The page's location data comes back through getLocationDataCallback to the listener, which
     * must be set beforehand.
     */
    public void requestLocationData(Location pointLocation) {
        String[] args = new String[] { latLngJson(pointLocation) };
        callAndroidWithCallback("getLocationData", 
                args,
                "getLocationDataCallback");
    }
    
    /**
     * Unlike panToLocation there is no callback wrapper, so the page's return value is discarded.
     */
    public void showLocationMarker(Location markerLocation ) {
        String[] args = new String[] { latLngJson(markerLocation) };
        callScript("showLocationMarker", 
                args );
    }

    @JavascriptInterface
    public String getLocale() {
        // Lets the page read the app's current language.
        return AppEnvironment.DATA.getLanguage();
    }

    @JavascriptInterface
    public void showLandmarkContent(final String titleJSON,
            final String contentJSON) {
        // JavascriptInterface methods run on a WebView background thread, so the strings are
        // chosen here and only the UI call is posted to the main handler.
        String language = AppEnvironment.DATA.getLanguage();
        final String title = pickLocalizedString(titleJSON, language);
        final String content = pickLocalizedString(contentJSON, language);
        activity.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                activity.showLandmark(title, content);

            }

        });

    }

    @JavascriptInterface
    public void onHtmlLoaded(String firstId) {
        // firstId is not used; the map is built from state recorded earlier by needsReload, the
        // constructor and getMapRegionCallback.
        initMap(kmlName, kmlContent, dataBaseUrl, mapRegion, initialState);
        // Cleared after the first load so later reloads do not reselect the initial landmark.
        initialState = "{}";
    }

    @JavascriptInterface
    public void getLocationDataCallback(String locationJSON) {
        // Throws NullPointerException if setListener was never called.
        listener.onLocationDataReceived(locationJSON);
    }

    /**
     * The page calls these acknowledgement callbacks; their bodies are empty, so the results are
     * discarded.
     */
    @JavascriptInterface
    public void setViewWithMapXYBoundsCallback(String firstId) {}

    @JavascriptInterface
    public void setViewWithLatLngBoundsCallBack(String firstId) {}

    @JavascriptInterface
    public void zoomToCallback(String firstId) {}

    @JavascriptInterface
    public void initializeMapWithXYBoundsCallback(String firstId) {}

    @JavascriptInterface
    public void initializeMapWithLatLngBoundsCallback(String firstId) {}

    @JavascriptInterface
    public void initializeMapWithMapRegionCallback(String result) {}

    @JavascriptInterface
    public void getMapRegionCallback(String result) {
        // The raw string is saved before toggling, so restoreMapRegion can send it back after the
        // toggle.
        mapRegion = result;
        activity.toggleMapType();
    }

    @JavascriptInterface
    public void showLocationMarkerCallback(String firstId) {}

    @JavascriptInterface
    public void hideLocationMarkerCallback(String firstId) {}

    @JavascriptInterface
    public void showLandmarkCategoryCallBack(String categoryId) {}

    @JavascriptInterface
    public void panToLatLngCallback(String success) {}

    @JavascriptInterface
    public void panToXYCallback(String result) {}

    @JavascriptInterface
    public void hideLandmarkCategoryCallBack(String categoryId) {}

    @JavascriptInterface
    public void setViewWithMapRegionCallback(String success) {
        // Only the exact string "false" counts as failure, and the out-of-map message appears only
        // when the standard map is not shown.
        if (success.equals("false") && !activity.isStandardMapShown()) {
            onOutOfMap();
        }
    }

    @JavascriptInterface
    public void onOutOfMap(){
        // Also exposed so the page can raise the message directly.
        activity.showMessage((String) activity.getText(R.string.dialog_message_for_out_of_map));
    }
}
