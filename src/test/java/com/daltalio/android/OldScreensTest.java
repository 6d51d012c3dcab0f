package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.daltalio.android.component.TopBar;
import com.daltalio.android.old.MapActivity;
import com.daltalio.android.old.SplashScreenActivity;
import com.daltalio.android.old.WebActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @Test
    public void splashOpensTheMapPageOfTheSite() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("kml", "riverside")).create().get();
        WebView page = (WebView) map.findViewById(R.id.webview);
        assertEquals("file:///android_asset/map/site.html?lang=en&mapID=riverside", shadowOf(page).getLastLoadedUrl());
        map.onMenuItemSelected(0, new RoboMenuItem(4));
        assertEquals("javascript:appShowLandmarks()", shadowOf(page).getLastLoadedUrl());

        final boolean[] allowed = { false };
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                (origin, allow, retain) -> allowed[0] = allow);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allowed[0]);

        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Close the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void webActivityShowsItsUrlUnderACloseButton() {
        Activity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "https://www.example.com/")).setup().get();
        assertEquals("https://www.example.com/", shadowOf((WebView) web.findViewById(R.id.info_webview)).getLastLoadedUrl());
        Button close = (Button) ((TopBar) web.findViewById(R.id.info_actionview)).getLeltContainer().getChildAt(0);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertTrue(web.isFinishing());
    }
}
