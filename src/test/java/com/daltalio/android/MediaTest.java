/*
 * Checks media and share links followed from the top menu page. A video link opens the video
 * screen with the title taken from its query, audio commands start and stop a MediaPlayer, and
 * share commands fall back to store pages. Each link is passed to the page's WebViewClient as a
 * tap passes it.
 */
package com.daltalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daltalio.android.data.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Scheme prefix of the app's own commands, which the page's client handles instead of loading.
     */
    private static final String COMMAND = "daltalio.project.internal://";
    private Activity topMenu;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        topMenu = AppRun.open(AppRun.start(new ArrayList<String>()));
        page = (WebView) topMenu.findViewById(R.id.cbWebView);
    }

    /** Follows a link of the top menu as a tap on it does. */
    private void follow(String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoShowsItsTitleAndPlaysFromStorage() {
        // The title travels as a URL query parameter and is expected on screen decoded, while the
        // video path is expected without the query.
        String url = "file://" + AppEnvironment.DATA.getDataPath() + "/intro.mp4?title=Riverside%20intro";
        follow(url);
        Intent intent = shadowOf(topMenu).getNextStartedActivity();
        // Under Robolectric the started intent is only recorded, so the video activity is built
        // from it here.
        Activity video = Robolectric.buildActivity(CBVideoViewActivity.class, intent).setup().get();
        assertEquals("Riverside intro", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertEquals(AppEnvironment.DATA.getDataPath() + "/intro.mp4",
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void audioPlaysFromStorageAndStops() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player the app creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        follow(COMMAND + "playAudio?file=content/bell.wav");
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        follow(COMMAND + "stopAudio");
        assertFalse(players.get(0).isPlaying());

        // a second play before the first is prepared plays
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, COMMAND + "playAudio?file=content/bell.wav");
        follow(COMMAND + "playAudio?file=content/bell.wav");
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void shareWithoutTheAppOpensItsStorePage() {
        // No app handles these share intents in the test environment, so each share command is
        // expected to open the store page for its app's package.
        follow(COMMAND + "sendTweet?message=Walking%20by%20the%20river&url=https://www.example.com/");
        Intent store = shadowOf(topMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.twitter.android", store.getDataString());

        follow(COMMAND + "sendFacebook?url=https://www.example.com/");
        assertEquals("market://details?id=com.facebook.katana", shadowOf(topMenu).getNextStartedActivity().getDataString());
    }
}
