/*
 * Dispatches taps on the application-info list: it reads the label in the tapped row and calls the
 * matching ApplicationInfoActivity method for website, help, package info or license, and does
 * nothing for any other label.
 */
package com.daltalio.android;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.daltalio.android.component.PreferenceList;

class ApplicationInfoClickListener implements
    PreferenceList.OnItemClickListener {

  private ApplicationInfoActivity infoActivity;

  ApplicationInfoClickListener(ApplicationInfoActivity infoActivity) {
    this.infoActivity = infoActivity;
  }

  @Override
  public void onItemClick(View view) {

    Resources r = infoActivity.getResources();
    // The row must hold a TextView with id text_for_list; its text is compared with the localized
    // label resources, so editing a label resource changes which rows match.
    String clickedText = (String) ((TextView) view
        .findViewById(R.id.text_for_list)).getText();

    if (clickedText.equals(r.getText(R.string.label_to_website))) {
      infoActivity.openWebsite();

    } else if (clickedText.equals(r.getText(R.string.label_to_help))) {
      infoActivity.openHelp();

    } else if (clickedText.equals(r.getText(R.string.label_to_package_info))) {
      infoActivity.openPackageInfo();

    } else if (clickedText.equals(r.getText(R.string.label_to_license_info))) {
      infoActivity.openLicenseInfo();

    }
  }
}
