package com.daltalio.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltalio.android.baseactivity.CBBaseActivity;
import com.daltalio.android.component.TopBar;
import com.daltalio.android.util.AssetReader;

import java.util.regex.Matcher;

public class InfoActivity extends CBBaseActivity implements TextSource {
	private TopBar topBar;
	private WebView webView;

	/**
	 * One of 0–4 from the "type" extra. It is set at the end of showPage and read in onStart.
	 */
	private int pageType;
	/**
	 * Holds the map title for type 2 or the URL for type 4; it stays null for the other types.
	 */
	private String pageArg;
	
	private AssetReader localeHelper;
	private String defaultLanguage;
	
	/**
	 * Finishes the activity that made it when the broadcast arrives.
	 */
	public class HomeButtonReceive extends BroadcastReceiver { 
        /**
         * Holds the enclosing InfoActivity, so the receiver finishes that instance whatever
         * context delivers the broadcast.
         */
        private Activity activity = InfoActivity.this;

        @Override 
        public void onReceive(Context context, Intent intent) { 
             activity.finish(); 
        } 
   } 
	
	private void configureWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i;
				if (url.equals("lisence://open")) {
					i = new Intent(getApplication(), InfoActivity.class);
					i.putExtra("type", 3);
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e("error", "ActivityNotFoundException:" + e.getLocalizedMessage());
				}
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient());

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSupportZoom(true);
		settings.setDatabaseEnabled(true);
		// Database and app cache live under the app's data directory, and the cache is capped at
		// 1024 * 1024 * 8 bytes, i.e. 8 MB.
		settings.setDatabasePath("/data/data/" + this.getPackageName()
				+ "/database");
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		settings.setAppCachePath("/data/data/" + this.getPackageName()
				+ "/cache");
		settings.setAppCacheEnabled(true);

		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
	}

	private void showPage(Bundle bundle) {
		// Shared by the top-bar buttons of every page type; it finishes this activity.
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoActivity.this.finish();
			}
		};

		// Types 0, 1 and 3 differ only in title and asset name. An unknown type shows nothing but
		// is still stored in pageType.
		switch (bundle.getInt("type")) {
		
		case 0: {
			CharSequence prevTitle = (bundle != null) ? bundle
					.getString("prevTitle") : getResources().getText(
					R.string.title_application_info);
			// The back button is labelled with the "prevTitle" extra and placed in the bar's left
			// container.
			topBar.addButton(prevTitle, closeListener, topBar.getLeftContainer());
			topBar.setTitle(R.string.title_package_info);
			loadAssetPage(getText(R.string.package_info_file_name));
			break;
		}

		case 1: {
			CharSequence prevTitle = (bundle != null) ? bundle
					.getString("prevTitle") : getResources().getText(
					R.string.title_application_info);
			topBar.addButton(prevTitle, closeListener, topBar.getLeftContainer());
			topBar.setTitle(R.string.title_how_to_use);
			loadAssetPage(getText(R.string.how_to_use_file_name));
			break;
		}
		case 3: {
			CharSequence prevTitle = (bundle != null) ? bundle
					.getString("prevTitle") : getResources().getText(
					R.string.title_application_info);
			topBar.addButton(prevTitle, closeListener, topBar.getLeftContainer());
			topBar.setTitle(R.string.title_license_info);
			loadAssetPage(getText(R.string.license_info_file_name));
			break;
		}
		case 2: {
			topBar.setTitle(R.string.title_map_info);
			// For a map page the button is labelled with the map title and added without naming a
			// container.
			topBar.addButton(bundle.getString("title"), closeListener);
			showMapInfo(bundle.getString("title"),
					bundle.getString("creator"), bundle.getString("created"),
					bundle.getString("description"),
					bundle.getString("rights"),
					bundle.getString("contributor"),
					bundle.getString("reference"));
			pageArg = bundle.getString("title");
			break;
		}
		case 4: {
			CharSequence prevTitle = (bundle != null) ? bundle
					.getString("prevTitle") : getResources().getText(
					R.string.title_application_info);
			topBar.addButton(prevTitle, closeListener, topBar.getLeftContainer());
			// Type 4 loads the "url" extra directly, with no localization.
			webView.loadUrl(bundle.getString("url"));
			pageArg = bundle.getString("url");
			break;
		}
		default:
			break;
		}
		pageType = bundle.getInt("type");
	}

	private void loadAssetPage(CharSequence baseFileName) {
		webView.loadUrl(new StringBuffer().append("file:///android_asset/")
				.append(
						localeHelper.hasLocalizedAsset(baseFileName) ? getResources()
								.getConfiguration().locale.getLanguage()
								: defaultLanguage).append("/").append(
						baseFileName).toString());
	}

	private void showMapInfo(String title, String creator, String created,
			String description, String rights, String contributor,
			String reference) {
		CharSequence baseFileName = getText(R.string.map_info_file_name);
		// The template text is read through AssetReader and filled before loading.
		String page = fillMapInfo(localeHelper.readLocalizedText(baseFileName), title, creator,
				created, description, rights, contributor, reference);

		WebSettings s = webView.getSettings();
		// A wide viewport together with overview mode fits the filled page to the screen width.
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);

		// The base URL is the same asset path loadAssetPage would use, so relative images and
		// links in the template resolve from that folder.
		webView.loadDataWithBaseURL(
				new StringBuffer().append("file:///android_asset/").append(
						localeHelper.hasLocalizedAsset(baseFileName) ? getResources()
								.getConfiguration().locale.getLanguage()
								: defaultLanguage).append("/").append(
						baseFileName).toString(), page, "text/html", "UTF-8",
				null);
	}

	/**
	 * Fills the [% dcterms_... %] placeholders of the map-info template.
	 */
	static String fillMapInfo(String page, String title, String creator, String created,
			String description, String rights, String contributor,
			String reference) {
		// Each placeholder is filled with HTML-escaped text, empty for a missing value;
		// quoteReplacement stops a '$' or '\' in the value from being read as a group reference.
		return page.replaceAll("\\[% dcterms_title %\\]", htmlReplacement(title)).replaceAll(
				"\\[% dcterms_creator %\\]", htmlReplacement(creator)).replaceAll(
				"\\[% dcterms_created %\\]", htmlReplacement(created)).replaceAll(
				"\\[% dcterms_description %\\]", htmlReplacement(description)).replaceAll(
				"\\[% dcterms_rights %\\]", htmlReplacement(rights)).replaceAll(
				"\\[% dcterms_contributor %\\]", htmlReplacement(contributor)).replaceAll(
				"\\[% dcterms_reference %\\]", htmlReplacement(reference));
	}

	private static String htmlReplacement(String text) {
		// For example, "A & B" becomes "A &amp; B".
		return Matcher.quoteReplacement(TextUtils.htmlEncode(text == null ? "" : text));
	}

	@Override
	public String getDefaultLanguage() {
		// Reads the same resource that onCreate stores in defaultLanguage.
		return (String) getText(R.string.default_language);
	}

	// ==== Implementation of Activity's method =============================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultLanguage = (String) getText(R.string.default_language);
		setContentView(R.layout.info);

		topBar = (TopBar) findViewById(R.id.info_actionview);
		webView = (WebView) findViewById(R.id.info_webview);

		localeHelper = new AssetReader(this);

		configureWebView();
		// showPage reads the type and other values from these extras, so the activity must be
		// started with them.
		showPage(getIntent().getExtras());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly; every other key goes to the base class.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		this.finish();
		return true;
	}

	@Override
	public void onStart() {
		// pageName is set before super.onStart, e.g. type 2 with title "Tokyo" gives
		// "MapInfo/Tokyo". Unknown types leave pageName unchanged.
		switch(pageType)
		{
		case 0:
			pageName = "PkgInfo";
			break;
		case 1:
			pageName = "HELP";
			break;
		case 2:
			pageName = "MapInfo/" + pageArg;
			break;
		case 3:
			pageName = "License";
			break;
		case 4:
			pageName = "Web/" + pageArg;
			break;
		default:
			break;
		}
		
		super.onStart();
	}
}
