/*
 * Runs the app start once and prints what appears: each message shown during the start, the
 * opening activity, its title, the titles of its list rows and the page of each WebView it has.
 * Nothing is asserted; the printed output is the result.
 */
package com.daltalio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalio.android.component.TopBar;
import com.daltalio.android.data.xml.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): launches the app in Robolectric, lets the content import finish
 * and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        List<String> shown = new ArrayList<String>();
        Intent first = AppRun.start(shown);
        for (String text : shown) {
            System.out.println("Start: " + text);
        }
        Activity screen = AppRun.open(first);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        TextView barTitle = (TextView) screen.findViewById(R.id.bar_title);
        TopBar topBar = (TopBar) screen.findViewById(R.id.info_actionview);
        // A screen has either a bar_title text or a TopBar; the first one found gives the title.
        if (barTitle != null) {
            System.out.println("Title: " + barTitle.getText());
        } else if (topBar != null) {
            System.out.println("Title: " + topBar.getTitle());
        }
        ListView list = (ListView) screen.findViewById(R.id.CBListView);
        if (list != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter row is a map whose LIST_ELEMENT entry holds the ListItem; null rows
                // are skipped.
                Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
                if (row != null) {
                    System.out.println("Row: " + ((ListItem) row.get("LIST_ELEMENT")).getTitle());
                }
            }
        }
        // The three WebView ids used by the app's screens; ids that are absent from this screen
        // give null and are skipped.
        for (int id : new int[] { R.id.cbWebView, R.id.info_webview, R.id.mapView }) {
            View view = screen.findViewById(id);
            if (view != null) {
                printPage(shadowOf((WebView) view));
            }
        }
    }

    private static void printPage(ShadowWebView page) {
        // A page loaded as data is printed by its base URL and its text; otherwise only the loaded
        // URL is printed.
        ShadowWebView.LoadDataWithBaseURL data = page.getLastLoadDataWithBaseURL();
        System.out.println("Page: " + (data != null ? data.baseUrl : page.getLastLoadedUrl()));
        if (data != null) {
            // Drops style and script blocks (the backreference requires the same closing tag),
            // turns every tag into a line break, then collapses blank lines and leading spaces.
            // For example, <p>A</p><p> B</p> becomes \nA\n\n B\n, then \nA\nB\n, and after trim A
            // and B on two lines.
            String text = data.data.replaceAll("(?s)<(style|script)>.*?</\\1>", "")
                    .replaceAll("<[^>]*>", "\n").replaceAll("\n\\s*", "\n").trim();
            System.out.println(text);
        }
    }
}
