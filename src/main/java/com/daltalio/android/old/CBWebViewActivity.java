/*
 * Web view activity type; all behaviour comes from the action bar base activity.
 */
package com.daltalio.android.old;

import com.daltalio.android.baseactivity.CBActionBarBaseActivity;

public class CBWebViewActivity extends CBActionBarBaseActivity {

}
