/*
 * Abstract contract for opening content paths from an activity, with init, attach and release
 * hooks, an open that returns an int, and a variant that opens in a given WebView.
 */
package com.daltalio.android;

import android.app.Activity;
import android.webkit.WebView;

public abstract class ContentOpener {
    public abstract void init();
    public abstract void attach(Activity activity);
    public abstract void release();

    public abstract int open(String path, Activity activity);
    public abstract void openInWebView(String path, Activity activity, WebView webView);

    public abstract String getName();
}
