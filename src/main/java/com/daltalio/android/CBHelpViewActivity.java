package com.daltalio.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltalio.android.baseactivity.CBActionBarBaseActivity;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.xml.CBMLSystemtags;
import com.daltalio.android.util.ActivityLoader;
import com.daltalio.android.util.AppUtils;

/**
 * Shows a page in the app's web view under the top bar. Its own page is help: the localized
 * how-to-use asset with the package's custom help script and CSS.
 */
public class CBHelpViewActivity extends CBActionBarBaseActivity {
	/**
	 * getPageContent strips this prefix again to get the asset path, so both must use the same
	 * prefix.
	 */
	private static final String ASSETS = "file:///android_asset/";
	protected WebView webView = null;
	protected String pageTitle = null;
	protected String pageUrl = null;
	/** String resource naming the asset page. */
	protected int pageFile = R.string.how_to_use_file_name;
	/**
	 * The opener is created in onCreate, attached in onResume and released in onPause.
	 */
	protected ContentOpener opener = null;

	public void loadFromIntent() {
		pageTitle = getString(R.string.title_how_to_use);
		pageName = "HELP";
	}

	protected boolean selectPage(int orientation) {
		return true;
	}

	/**
	 * The localized asset, English when the device language has none.
	 */
	protected String getPageUrl() {
		if (pageUrl == null) {
			String name = getString(pageFile);
			String lang = AppEnvironment.DATA.getLanguage();
			pageUrl = ASSETS + (AppUtils.assetExists(lang + "/" + name) ? lang : "en") + "/" + name;
		}
		return pageUrl;
	}

	protected String getPageContent() {
		CBMLSystemtags systemTags = AppEnvironment.DATA.getSystemTags();
		// This yields the asset path, for example en/how_to_use.html.
		String page = AppUtils.readAssetText(getPageUrl().substring(ASSETS.length()));
		// The CSS and script go in before every </head>, and a page without one gets neither.
		return page.replace("</head>", "<style>" + systemTags.getCustomCss("help") + "</style>\n<script>"
				+ systemTags.getCustomHelpScript() + "</script>\n</head>");
	}

	protected String getSubtitle() {
		return "";
	}

	/**
	 * Links tapped in a page: commands of the opener's internal scheme run in the page, every other
	 * link is opened.
	 */
	public static WebViewClient linkRouter(final Activity activity, final ContentOpener opener) {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(opener.getName())) {
					opener.openInWebView(url, activity, view);
				} else {
					opener.open(url, activity);
				}
				// This is always true: the WebView never follows a link itself.
				return true;
			}
		};
	}

	protected void reloadPage() {
		pageUrl = null;
		String content = getPageContent();
		// With content, the asset URL serves as base so relative links and images still resolve.
		// Without it, the asset is loaded directly.
		if (content != null) {
			webView.loadDataWithBaseURL(getPageUrl(), content, "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(getPageUrl());
		}
		setTitle(((pageTitle != null) ? pageTitle : "") + getSubtitle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbweb_view);
		setupTopBar();
		opener = ActivityLoader.createUrlOpener();
		webView = (WebView) findViewById(R.id.cbWebView);
		// The injected help script needs JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(linkRouter(this, opener));
		// loadFromIntent must set pageFile before reloadPage builds the URL from it.
		loadFromIntent();
		reloadPage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		opener.attach(this);
	}

	@Override
	protected void onPause() {
		// The opener is released before super.onPause, the mirror of attaching it after
		// super.onResume.
		opener.release();
		super.onPause();
	}
}
