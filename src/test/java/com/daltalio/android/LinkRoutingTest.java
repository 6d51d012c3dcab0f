/*
 * Robolectric tests of how ContentOpener routes links after a full app start through AppRun. setUp
 * resets the singletons, runs the launcher until its import finishes, opens the screen that it
 * starts as topMenu, and creates the opener. Each case opens a URL from topMenu, checks the
 * returned code, which is 1 or 0 here, and checks the started activity and its extras. The first
 * test covers the daltalio.sysurl system links and the SysPackage start page; the second covers
 * video, tag, map, page and external links.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.xml.CBELFolder;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.data.xml.CBELWeb;
import com.daltalio.android.list.CBListViewActivity;
import com.daltalio.android.map.CBMapBaseViewActivity;
import com.daltalio.android.util.ActivityLoader;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    /**
     * Identifier of the bundled package loaded by the import; tag links append a fragment such as
     * #oldtown.
     */
    private static final String PACKAGE = "http://content.maps.example/com.daltalio.android.pkg";
    private Activity topMenu;
    private ContentOpener opener;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // If the import stops on an error, start returns null and open fails here.
        topMenu = AppRun.open(AppRun.start(new ArrayList<String>()));
        opener = ActivityLoader.createUrlOpener();
    }

    /** Opens the link and returns the intent that it started. */
    private Intent open(String url, int expectedResult) {
        assertEquals(url, expectedResult, opener.open(url, topMenu));
        // Null when the link started nothing.
        return shadowOf(topMenu).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void systemLinksOpenTheAppsOwnScreens() {
        // The internal scheme is the prefix that linkRouter keeps inside the web view.
        assertEquals("daltalio.project.internal://", opener.getName());
        assertStarts(ApplicationInfoActivity.class, open("daltalio.sysurl://sysInfo", 1));
        Intent help = open("daltalio.sysurl://help", 1);
        assertStarts(CBHelpViewActivity.class, help);
        assertEquals(PACKAGE, help.getStringExtra("identifier"));
        assertStarts(CBLegalViewActivity.class, open("daltalio.sysurl://license", 1));
        // The target is URL-encoded, with %3A for ':' and %23 for '#'; the identifier extra must
        // still be PACKAGE without the fragment.
        Intent packageInfo = open("daltalio.sysurl://pkgInfo?target=" + PACKAGE.replace(":", "%3A") + "%23oldtown", 1);
        assertStarts(CBPackageInfoViewActivity.class, packageInfo);
        assertEquals(PACKAGE, packageInfo.getStringExtra("identifier"));
        Intent startPage = open("SysPackage", 1);
        assertStarts(CBWebViewActivity.class, startPage);
        // The default start page opens with startFrom set to false.
        assertFalse(startPage.getBooleanExtra("startFrom", true));
        // a start page that is no system tag opens as a page
        ReflectionHelpers.setField(AppEnvironment.DATA.getSystemTags().getMeta("startFrom"), "value", "about.html");
        startPage = open("SysPackage", 1);
        assertStarts(CBWebViewActivity.class, startPage);
        assertEquals("http://content.maps.example/about.html", startPage.getStringExtra("url"));

        // An unknown system host, and sysInfo with a query, each return 0 and start nothing.
        assertNull(open("daltalio.sysurl://mapStore", 0));
        assertNull(open("daltalio.sysurl://sysInfo?page=1", 0));
    }

    @Test
    public void contentLinksOpenTheirScreens() {
        String storage = "file://" + AppEnvironment.DATA.getDataPath() + "/";
        Intent video = open(storage + "intro.mp4?title=Introduction", 1);
        assertStarts(CBVideoViewActivity.class, video);
        // The query string stays part of the video extra.
        assertEquals(storage + "intro.mp4?title=Introduction", video.getStringExtra("video"));

        Intent tag = open(PACKAGE + "#oldtown", 1);
        assertStarts(CBListViewActivity.class, tag);
        assertEquals(PACKAGE + "#oldtown", ((CBELFolder) tag.getSerializableExtra("node")).identifier);

        Intent map = open("http://content.maps.example/riverside.kml?category=cafes", 1);
        assertStarts(CBMapBaseViewActivity.class, map);
        // The category query becomes the map's initialLM.
        assertEquals("cafes", ((CBELMap) map.getSerializableExtra("map")).initialLM);

        Intent web = open("http://content.maps.example/menu.html", 1);
        assertStarts(CBWebViewActivity.class, web);
        // The node keeps the reference relative to the content host.
        assertEquals("menu.html", ((CBELWeb) web.getSerializableExtra("node")).getRef());

        Intent local = open(storage + "about.html", 1);
        assertStarts(CBWebViewActivity.class, local);
        assertEquals(storage + "about.html", local.getStringExtra("url"));

        // The result is 0, but an ACTION_VIEW intent for the URL is still started.
        Intent outside = open("https://www.example.com/", 0);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/", outside.getDataString());
    }
}
