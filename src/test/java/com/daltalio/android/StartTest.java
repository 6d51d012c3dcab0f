/*
 * Checks the content import on app start: the progress messages shown, the top menu intent that
 * results, the files placed in data storage and the map titles read from KML. A second test shows
 * that a repeat start only reads the cache, and that lowering the cached epoch brings a full
 * import back.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.data.xml.CBELWeb;
import com.daltalio.android.data.xml.CBMLSystemtags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The only message expected when a start reads the cache.
     */
    private static final String READING = "Reading the content…";

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    /**
     * A file in the app's content data folder.
     */
    private static File stored(String name) {
        return new File(AppEnvironment.DATA.getDataPath(), name);
    }

    @Test
    public void startImportsTheContentAndOpensTheTopMenu() throws Exception {
        List<String> shown = new ArrayList<String>();
        Intent topMenu = AppRun.start(shown);

        // A first start shows reading, unpacking and copying, in that order.
        assertEquals(Arrays.asList(READING, "Unpacking the content…", "Copying the content…"), shown);
        assertEquals(CBWebViewActivity.class.getName(), topMenu.getComponent().getClassName());
        assertEquals("menu.html", ((CBELWeb) topMenu.getSerializableExtra("node")).getRef());
        assertTrue(topMenu.getBooleanExtra("startFrom", false));
        for (String name : new String[] { "riverside.kml", "oldtown.kml", "riverside_t.jpg", "bell.wav", "intro.mp4", "menu.html" }) {
            assertTrue(name, stored(name).exists());
        }
        // oldtown.kml comes out of its .kmz, and its title out of the KML
        CBMLSystemtags tags = AppEnvironment.DATA.getSystemTags();
        assertEquals("Old Town Walk", tags.findFirst("http://content.maps.example/oldtown.kml").getTitle());
        // getMembers is called before the lookup by identifier, which must then give exactly one
        // member.
        tags.getMembers();
        assertEquals(1, tags.getMembersByIdentifier("http://content.maps.example/oldtown.kml").size());

        // a map whose metadata has no title shows its own title in its info
        CBELMap riverside = (CBELMap) tags.findFirst("http://content.maps.example/riverside.kml");
        // The copy differs only by the missing dcterms:title element; importing it must still
        // leave infoTitle as the map's title.
        Path untitled = stored("untitled.kml").toPath();
        Files.write(untitled, new String(Files.readAllBytes(stored("riverside.kml").toPath()), StandardCharsets.UTF_8)
                .replace("<dcterms:title>Riverside Walk</dcterms:title>", "").getBytes(StandardCharsets.UTF_8));
        riverside.importTitles(untitled.toString());
        assertEquals("Riverside Walk", riverside.infoTitle);
    }

    @Test
    public void secondStartUsesTheCacheAndALargerEpochImportsAgain() throws Exception {
        AppRun.start(new ArrayList<String>());
        // about.html is deleted so the next start shows whether files are copied again; it stays
        // missing when only the cache is read.
        assertTrue(stored("about.html").delete());

        List<String> shown = new ArrayList<String>();
        Intent topMenu = AppRun.start(shown);
        assertEquals(Arrays.asList(READING), shown);
        assertFalse(stored("about.html").exists());
        assertEquals(CBWebViewActivity.class.getName(), topMenu.getComponent().getClassName());
        assertEquals("Old Town Walk", AppEnvironment.DATA.getSystemTags()
                .findFirst("http://content.maps.example/oldtown.kml").getTitle());

        // a cache of an older epoch than the bundled package is imported over
        MapLocator locator = new MapLocator();
        locator.loadSystemTags();
        // The cache file holds a Java-serialised CBMLSystemtags; it is read, given epoch 1 and
        // written back.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(locator.getPath()));
        CBMLSystemtags cached = (CBMLSystemtags) in.readObject();
        in.close();
        cached.epoch = "1";
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(locator.getPath()));
        out.writeObject(cached);
        out.close();
        AppRun.start(new ArrayList<String>());
        // With the cached epoch lowered, the next start imports again and restores about.html.
        assertTrue(stored("about.html").exists());
    }
}
