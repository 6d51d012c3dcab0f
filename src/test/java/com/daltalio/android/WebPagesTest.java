/*
 * Checks pages loaded as data into the app's WebView screens: the top menu page for each
 * orientation, the help, licence and package info pages with the package's customisations, and a
 * map's info page built from its KML metadata after a start from the cache.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Identifier of the content package whose customisations the help, licence and package info
     * screens show.
     */
    private static final String PACKAGE = "http://content.maps.example/com.daltalio.android.pkg";

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    /**
     * The last load made with loadDataWithBaseURL on the screen's cbWebView.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.cbWebView)).getLastLoadDataWithBaseURL();
    }

    /**
     * Builds a screen up to resumed, with the identifier extra that it reads.
     */
    private static Activity open(Class<? extends Activity> type, String identifier) {
        return Robolectric.buildActivity(type, new Intent().putExtra("identifier", identifier)).setup().get();
    }

    @Test
    public void webNodeShowsThePageForTheOrientation() throws Exception {
        Activity topMenu = AppRun.open(AppRun.start(new ArrayList<String>()));
        assertTrue(page(topMenu).baseUrl.endsWith("/files/default/menu.html"));
        assertTrue(page(topMenu).data.contains("Old Town walks"));

        // A copy of the current configuration with only the orientation changed; passing it in is
        // expected to load the _land variant of the page.
        Configuration landscape = new Configuration(topMenu.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        topMenu.onConfigurationChanged(landscape);
        assertTrue(page(topMenu).baseUrl.endsWith("/files/default/menu_land.html"));
        assertTrue(page(topMenu).data.contains("(landscape)"));
    }

    @Test
    public void helpLicenceAndPackageInfoPagesShowThePackagesCustomisations() throws Exception {
        AppRun.start(new ArrayList<String>());
        Activity help = open(CBHelpViewActivity.class, PACKAGE);
        assertEquals("How to Use", ((TextView) help.findViewById(R.id.bar_title)).getText().toString());
        assertEquals("file:///android_asset/en/how_to_use.html", page(help).baseUrl);
        String helpPage = page(help).data;
        // The help page must carry the package's CSS and a customize() script that deletes the
        // website element and replaces the intro text, with inner quotes escaped.
        assertTrue(helpPage, helpPage.contains("<style>body { font-family: sans-serif; color: #263238; }"));
        assertTrue(helpPage, helpPage.contains("function customize()\n{\n\tdeleteById(\"website\");\n"
                + "\treplaceById(\"intro\",\"Pick a walk from the \\\"Top Menu\\\", then follow its map.\");\n}"));

        Activity licence = open(CBLegalViewActivity.class, PACKAGE);
        assertEquals("file:///android_asset/en/license.html", page(licence).baseUrl);
        assertEquals("License", ((TextView) licence.findViewById(R.id.bar_title)).getText().toString());

        Activity packageInfo = open(CBPackageInfoViewActivity.class, PACKAGE);
        assertTrue(page(packageInfo).data.contains("<p>Two walks along the river and through the old town, about an hour each.</p></body>"));
    }

    @Test
    public void mapInfoShowsTheMapsMetadataAfterAStartFromTheCache() throws Exception {
        // Start, reset and start again, so that the second start reads the cache and the metadata
        // must survive it.
        AppRun.start(new ArrayList<String>());
        AppRun.reset();
        AppRun.start(new ArrayList<String>());
        Activity mapInfo = open(CBMapInfoViewActivity.class, "http://content.maps.example/oldtown.kml");
        String page = page(mapInfo).data;
        // The title and three metadata values of the map are expected in the page.
        assertTrue(page, page.contains("<h1>Old Town Walk</h1>") && page.contains("<dd>Town Walking Club</dd>")
                && page.contains("<dd>Town Museum</dd>") && page.contains("<dd>https://www.example.com/oldtown</dd>"));
        assertEquals("Map Info", ((TextView) mapInfo.findViewById(R.id.bar_title)).getText().toString());
    }
}
