/*
 * Base activity for screens that use a custom action bar. onCreate applies the Holo light theme
 * with a dark action bar and initializes the shared AppEnvironment.DATA with the application
 * context. onStart then reports pageName to the application's screen tracking. Subclasses call
 * setupTopBar to install the topbar layout, and setTitle writes into a bar_title view. The Back
 * key and the bar's back button both finish with the same slide-to-the-right transition. Each
 * configuration change recomputes actionBarHeight before it calls the handleOrientation hook.
 */
package com.daltalio.android.baseactivity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltalio.android.ChizuBurariApplication;
import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.util.AppUtils;

public class CBActionBarBaseActivity extends Activity {
    /**
     * Pixel height of the action bar; it is assigned only in onConfigurationChanged, so it holds 0
     * until a configuration change reaches this activity.
     */
    protected int actionBarHeight;
    /**
     * Fallback action bar height in dp, used when the theme does not resolve actionBarSize.
     */
    final int defaultSize = 48;
    /**
     * Screen name for trackPage; the empty default skips tracking.
     */
    protected String pageName = "";
    public CBActionBarBaseActivity(){
    }

    /**
     * Subclass hook run after each configuration change with the new orientation;
     * onConfigurationChanged ignores its return value.
     */
    protected boolean handleOrientation(int orientation){
        return true;
    }
    
    public void showMessage(String message){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getText(R.string.app_name));
        ad.setMessage(message);
        ad.setPositiveButton("OK", null);
        ad.show();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed here; every other event, including Back's key-up,
        // gets the default handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&  event.getAction() == KeyEvent.ACTION_DOWN){
            finish();
            overridePendingTransition(R.anim.animation_slidein_left, R.anim.animation_slideout_right);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    protected void trackPage(){
        if(pageName.length() > 0) {
            ((ChizuBurariApplication)getApplication()).trackScreen(this, pageName);
        } 
    }
    
    /**
     * Replaces the action bar content with the topbar layout, hides its close button and makes its
     * back button finish the same way as the Back key.
     */
    protected void setupTopBar(){
        ActionBar tb = getActionBar();
        tb.setCustomView(R.layout.topbar);
        tb.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Button closeButton = (Button)findViewById(R.id.btn_close);
        closeButton.setVisibility(Button.INVISIBLE);
        Button backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new Button.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.animation_slidein_left, R.anim.animation_slideout_right);
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        TypedValue tv = new TypedValue();
        // The theme's actionBarSize arrives as a complex dimension and is converted with the
        // current display metrics; without it the 48 dp default is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            actionBarHeight = AppUtils.dpToPx(defaultSize);
        }
        
        handleOrientation(newConfig.orientation);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        AppEnvironment.DATA.init(getApplicationContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackPage();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setTitle(CharSequence title) {
        // findViewById returns null unless a bar_title view is already attached, and the next line
        // would then throw.
        TextView titleText = (TextView)findViewById(R.id.bar_title);
        titleText.setText(title);
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        titleText.setGravity(Gravity.CENTER);
    }
}
