/*
 * Robolectric test of the package list after a full app start. The top list shows one tag and one
 * map plus a footer, and the map row's thumbnail is masked and framed. A touch marks the row
 * pressed. Taps open a map, or a nested tag list whose back button finishes it.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalio.android.data.xml.CBELFolder;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.list.CBListViewActivity;
import com.daltalio.android.map.CBMapBaseViewActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // The import must finish first, since the list shows the imported content.
        AppRun.start(new ArrayList<String>());
    }

    private static ListView rows(Activity list) {
        ListView rows = (ListView) list.findViewById(R.id.CBListView);
        // Lays out the adapter's rows so that getChildAt can reach them.
        shadowOf(rows).populateItems();
        return rows;
    }

    private static String title(ListView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.CBListTitle)).getText().toString();
    }

    private static Intent tap(Activity list, ListView rows, int position) {
        // The position doubles as the row id.
        rows.performItemClick(rows.getChildAt(position), position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void packageListShowsItsTagsAndMapsAndOpensThem() throws Exception {
        Activity list = Robolectric.buildActivity(CBListViewActivity.class).setup().get();
        ListView rows = rows(list);
        assertEquals("Maps", ((TextView) list.findViewById(R.id.bar_title)).getText().toString());
        // The footer is counted as a row, so the count is the item rows plus one.
        assertEquals(2 + 1, rows.getCount()); // two rows and the footer
        assertEquals("Old Town", title(rows, 0));
        assertEquals("Riverside Walk", title(rows, 1));

        // the map thumbnail: framed by the overlay, cut to the mask's shape
        Bitmap thumb = ((BitmapDrawable) ((ImageView) rows.getChildAt(1).findViewById(R.id.CBListThumbnail)).getDrawable()).getBitmap();
        // The corner pixel lies outside the mask, so it must be fully transparent.
        assertEquals(Color.TRANSPARENT, thumb.getPixel(0, 0));
        assertEquals(Color.rgb(0x6D, 0x4C, 0x41), thumb.getPixel(5, 50));
        // An inner point must keep a blue channel above 200.
        assertTrue(Color.blue(thumb.getPixel(50, 30)) > 200);

        // a touch shows the pressed look on the row on screen
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the row stays pressed and its title reports selected.
        rows.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(rows.getChildAt(1).findViewById(R.id.CBListTitle).isSelected());

        Intent map = tap(list, rows, 1);
        assertEquals(CBMapBaseViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("http://content.maps.example/riverside.kml", ((CBELMap) map.getSerializableExtra("map")).identifier);

        Intent tag = tap(list, rows, 0);
        assertEquals(CBListViewActivity.class.getName(), tag.getComponent().getClassName());
        // The nested list is built from the tag intent so that its own rows can be checked.
        Activity tagList = Robolectric.buildActivity(CBListViewActivity.class, tag).setup().get();
        ListView tagRows = rows(tagList);
        // One map row plus the footer.
        assertEquals(1 + 1, tagRows.getCount());
        assertEquals("Old Town Walk", title(tagRows, 0));
        assertEquals("http://content.maps.example/com.daltalio.android.pkg#oldtown",
                ((CBELFolder) tag.getSerializableExtra("node")).identifier);

        // The back button must finish the nested list.
        tagList.findViewById(R.id.btn_back).performClick();
        assertTrue(tagList.isFinishing());
    }
}
