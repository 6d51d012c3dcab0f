/*
 * Covers the old screens: the splash that leads to the map page, the map activity's menu,
 * geolocation prompt, back key, audio and link handling, and the web activity with its close
 * button. Timed steps are driven by idling the main looper for fixed durations.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.daltalio.android.component.TopBar;
import com.daltalio.android.old.MapActivity;
import com.daltalio.android.old.SplashScreenActivity;
import com.daltalio.android.old.WebActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @Test
    public void splashOpensTheMapPageOfTheSite() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash moves on only after looper time passes, so two seconds are run before its
        // started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // create() alone is enough for the first page to load from the kml extra, with the
        // language en in its query.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("kml", "riverside")).create().get();
        WebView page = (WebView) map.findViewById(R.id.webview);
        assertEquals("file:///android_asset/map/site.html?lang=en&mapID=riverside", shadowOf(page).getLastLoadedUrl());
        // Feature id 0 is the options panel; item 4 is expected to make the page show its
        // landmarks.
        map.onMenuItemSelected(0, new RoboMenuItem(4));
        assertEquals("javascript:appShowLandmarks()", shadowOf(page).getLastLoadedUrl());

        // A one-element array lets the lambda record the callback's answer.
        final boolean[] allowed = { false };
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                (origin, allow, retain) -> allowed[0] = allow);
        // The positive button should grant the permission; idling lets the click handling run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allowed[0]);

        // Back asks for confirmation before closing instead of finishing at once.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Close the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mapPagePlaysAssetAudioAgainAndSurvivesLinksThatNothingOpens() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // With a 1000 ms length and no preparation delay, the two seconds idled below play the
        // bell to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // EMULATE makes the shadow respond to calls made in a wrong state as the platform
            // does, instead of ignoring them.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the links below show that the map page survives that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("kml", "riverside")).setup();
        MapActivity map = controller.get();
        WebView page = (WebView) map.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // the bell again after it played to its end, then a file that is not there
        client.shouldOverrideUrlLoading(page, "daltalio.project.internal://playAudio?file=content/bell.wav");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(0)).getState());
        client.shouldOverrideUrlLoading(page, "daltalio.project.internal://playAudio?file=content/bell.wav");
        // A second play after completion reuses the first player, which is expected back in
        // PREPARING.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(players.get(0)).getState());
        // A missing file must still be consumed by the client without an exception.
        assertTrue(client.shouldOverrideUrlLoading(page, "daltalio.project.internal://playAudio?file=content/gong.wav"));

        // The geo and https links have no handler here; both must still return true, the second
        // one while the activity is paused.
        assertTrue(client.shouldOverrideUrlLoading(page, "geo:35.68,139.76"));
        controller.pause();
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/"));
        // HomeButtonReceive is an inner class, so it is made on the map instance; receiving any
        // intent is expected to finish the map.
        map.new HomeButtonReceive().onReceive(map, new Intent());
        assertTrue(map.isFinishing());
    }

    @Test
    public void webActivityShowsItsUrlUnderACloseButton() {
        Activity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "https://www.example.com/")).setup().get();
        assertEquals("https://www.example.com/", shadowOf((WebView) web.findViewById(R.id.info_webview)).getLastLoadedUrl());
        // The close button is the first child of the top bar's left container.
        Button close = (Button) ((TopBar) web.findViewById(R.id.info_actionview)).getLeftContainer().getChildAt(0);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertTrue(web.isFinishing());
    }
}
