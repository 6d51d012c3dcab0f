/*
 * Builds the application-info screen: a top bar whose back button finishes the activity, and a
 * preference list of four labelled rows under a header layout. ApplicationInfoClickListener gets
 * this activity and routes taps to the package-private open methods. Each of these calls openInfo
 * with a numeric page type, so every row starts InfoActivity with that type, this screen's title
 * as prevTitle, and a URL that only the website row sets.
 */
package com.daltalio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltalio.android.baseactivity.CBBaseActivity;
import com.daltalio.android.component.PreferenceList;
import com.daltalio.android.component.TopBar;

/**
 * Lists the website, help, package info and licence; a tapped row opens its page in InfoActivity.
 */
public class ApplicationInfoActivity extends CBBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the top bar and list lookups return null.
		setContentView(R.layout.application_info);

		TopBar topBar = (TopBar) findViewById(R.id.application_info_actionview);
		topBar.setTitle(R.string.title_application_info);
		topBar.addButton(getText(R.string.label_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((PreferenceList) findViewById(R.id.container_preference_list))
				.addItems(new String[] { getString(R.string.label_to_website), getString(R.string.label_to_help),
						getString(R.string.label_to_package_info), getString(R.string.label_to_license_info) })
				.addLayout(R.layout.preference_list_header)
				.setListener(new ApplicationInfoClickListener(this));
	}

	/**
	 * InfoActivity shows the page of the given type, with this screen's title on its back button.
	 */
	private void openInfo(int type, String url) {
		Intent intent = new Intent(getApplication(), InfoActivity.class);
		// The types used here are 4 for the website, 1 for help, 0 for package info and 3 for the
		// licence; AppInfoTest checks the same values.
		intent.putExtra("type", type);
		intent.putExtra("prevTitle", getString(R.string.title_application_info));
		// Null for every row except the website.
		intent.putExtra("url", url);
		startActivity(intent);
	}

	void openWebsite() {
		openInfo(4, getString(R.string.url_museum_media));
	}

	void openHelp() {
		openInfo(1, null);
	}

	void openPackageInfo() {
		openInfo(0, null);
	}

	void openLicenseInfo() {
		openInfo(3, null);
	}
}
