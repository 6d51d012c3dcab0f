/*
 * Reuses the help viewer, changing only the title, page name and the asset's string resource.
 */
package com.daltalio.android;

/**
 * Shows the licence page.
 */
public class CBLegalViewActivity extends CBHelpViewActivity {

	@Override
	public void loadFromIntent() {
		pageTitle = getString(R.string.title_license_info);
		pageName = "License";
		pageFile = R.string.license_info_file_name;
	}
}
