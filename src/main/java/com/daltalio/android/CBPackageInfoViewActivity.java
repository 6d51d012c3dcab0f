package com.daltalio.android;

import com.daltalio.android.data.AppEnvironment;

/**
 * Shows the package-info page with the package's custom info at the end of its body.
 */
public class CBPackageInfoViewActivity extends CBHelpViewActivity {

	@Override
	public void loadFromIntent() {
		pageTitle = getString(R.string.title_package_info);
		pageName = "PkgInfo";
		pageFile = R.string.package_info_file_name;
	}

	@Override
	protected String getPageContent() {
		// This runs after the head has been styled, and a page without </body> gets no info text.
		return super.getPageContent().replace("</body>",
				AppEnvironment.DATA.getSystemTags().getCustomInfoText() + "</body>");
	}
}
