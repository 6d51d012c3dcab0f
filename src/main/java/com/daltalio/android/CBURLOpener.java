/*
 * Adapts ContentOpener to the shared LinkOpener.defaultOpener. attach resumes it, release pauses
 * it, and open and openInWebView delegate to it. getName reports its internal scheme, which
 * linkRouter uses as the prefix that keeps a link inside the web view.
 */
package com.daltalio.android;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The app's content opener: hands every call on to LinkOpener.defaultOpener.
 */
public class CBURLOpener extends ContentOpener {

	@Override
	public void init() {
	}

	@Override
	public void attach(Activity activity) {
		LinkOpener.defaultOpener.resume();
	}

	@Override
	public void release() {
		LinkOpener.defaultOpener.pause();
	}

	@Override
	public int open(String path, Activity activity) {
		return LinkOpener.defaultOpener.open(path, activity);
	}

	@Override
	public void openInWebView(String path, Activity activity, WebView webView) {
		LinkOpener.defaultOpener.handle(path, activity, webView);
	}

	@Override
	public String getName() {
		return LinkOpener.defaultOpener.getInternalScheme();
	}
}
