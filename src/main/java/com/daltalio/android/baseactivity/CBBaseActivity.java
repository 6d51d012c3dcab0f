/*
 * Plain base activity without the custom bar. onCreate initializes the shared AppEnvironment.DATA
 * with the application context, and onStart reports pageName to the application's screen tracking
 * when it is non-empty. Each configuration change is passed on to the handleOrientation hook.
 */
package com.daltalio.android.baseactivity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.daltalio.android.ChizuBurariApplication;
import com.daltalio.android.data.AppEnvironment;

public class CBBaseActivity extends Activity {
    
    /**
     * Screen name for trackPage; the empty default skips tracking.
     */
    protected String pageName = "";
    public CBBaseActivity(){
    }
    
    
    /**
     * Subclass hook called with the new orientation; onConfigurationChanged ignores the result.
     */
    protected boolean handleOrientation(int orientation){
        return true;
    }
    
    protected void trackPage(){
        if(pageName.length() > 0) {
            ((ChizuBurariApplication)getApplication()).trackScreen(this, pageName);
        } 
    }
    
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        handleOrientation(newConfig.orientation);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
}
