/*
 * Shows the splash layout, then after 2000 ms starts MapActivity and finishes itself so back does
 * not return to the splash.
 */
package com.daltalio.android.old;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.daltalio.android.R;
import com.daltalio.android.baseactivity.CBBaseActivity;

public class SplashScreenActivity extends CBBaseActivity {

    private void openMapAfterDelay() {
        // Created from onCreate on the main thread, so the delayed runnable also runs on the main
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(
                        SplashScreenActivity.this.getApplication(),
                        MapActivity.class);

                SplashScreenActivity.this.startActivity(intent);
                SplashScreenActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        openMapAfterDelay();
    }

}
