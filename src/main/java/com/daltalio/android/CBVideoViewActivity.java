/*
 * Plays the video URL passed in the "video" extra under a custom top bar, whose back button
 * finishes the activity. The title shown in the bar comes from the URL's "title" query parameter.
 * URLs with the "file" scheme play from a local path; other URLs are handed to the VideoView as a
 * URI. A spinner dialog stays up until the player is prepared or fails, or until onDestroy. Other
 * activities launch it through startVideo, which reports whether it started anything.
 */
package com.daltalio.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.daltalio.android.util.AppUtils;
import com.daltalio.android.baseactivity.CBActionBarBaseActivity;
import com.daltalio.android.data.MapLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class CBVideoViewActivity extends CBActionBarBaseActivity {

    VideoView videoView;
    String videoPath;
    ProgressDialog progressDialog;

    /**
     * Starts the activity only when AppUtils.isVideoFile accepts the URL. It returns false
     * otherwise, so the caller can handle the URL another way.
     */
    public static boolean startVideo(Activity sender, String url)
    {
        if(AppUtils.isVideoFile(url))
        {
            Intent intent = new Intent(sender, CBVideoViewActivity.class);
            // The key "video" must match the one onCreate reads back into videoPath.
            intent.putExtra("video", url);
            sender.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void trackPage() {
        int last = videoPath.lastIndexOf('/');
        String fileName;
        if(last > 0)
            fileName = videoPath.substring(last + 1);
        else
            fileName = videoPath;
        pageName = "Video#" + fileName;
        super.trackPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        ActionBar topBar = getActionBar();
        topBar.setCustomView(R.layout.topbar);
        topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Only the back button is used in this bar, so the close button is hidden but still takes
        // up its space.
        findViewById(R.id.btn_close).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.videolayout).setBackgroundColor(Color.BLACK);
        videoView = (VideoView)findViewById(R.id.videoView);

        Bundle extras = getIntent().getExtras();
        videoPath = extras.getString("video");

        Map<String,String> params = AppUtils.parseQueryParams(videoPath);
        if(params!=null)
        {
            if(params.get("title") != null)
            {
                TextView tv = (TextView) findViewById(R.id.title);
                String title = params.get("title");

                // The title is URL-decoded as UTF-8. On any failure the raw parameter value is
                // shown and the error is logged.
                try {
                    title = URLDecoder.decode(title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("error" , "Error : " + e.getLocalizedMessage());
                } catch (Exception e) {
                    Log.e("error" , "Error : " + e.getLocalizedMessage());
                }

                tv.setText(title);
            }
        }

        if(videoPath != null)
        {
            videoView.requestFocus();
            // The controller must be set before playback so the user gets play, pause and seek
            // controls.
            videoView.setMediaController(new MediaController(this));
            Uri uri = Uri.parse(videoPath);

            // A "file" URL is resolved through MapLocator to a filesystem path for setVideoPath;
            // any other scheme is streamed from the parsed URI.
            if(uri.getScheme().equals("file")) {
                MapLocator locator = new MapLocator();
                locator.setLocalUrl(videoPath);
                videoView.setVideoPath(locator.getPath());
            } else {
                videoView.setVideoURI(uri);
            }

            // The dialog is kept in a field so that the prepared listener, the error listener and
            // onDestroy can all dismiss it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.video_now_loading_description));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Setting the field to null after dismissing means only the first of prepared,
                    // error or onDestroy dismisses the dialog.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Returning false leaves the VideoView to run its default error handling after
                    // the spinner is closed.
                    return false;
                }
            });
            // start is called before preparation finishes, and the VideoView begins playing once
            // the player is prepared.
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity is destroyed before the video was
        // prepared, so its window does not outlive the activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
