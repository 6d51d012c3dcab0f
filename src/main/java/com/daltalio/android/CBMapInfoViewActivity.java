package com.daltalio.android;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.xml.CBELMap;

/**
 * Shows the map-info template filled from the metadata of the map named by the "identifier" extra.
 */
public class CBMapInfoViewActivity extends CBHelpViewActivity {
	protected CBELMap map = null;

	@Override
	public void loadFromIntent() {
		// The identifier extra must name a map tag, since the result is cast to CBELMap.
		map = (CBELMap) AppEnvironment.DATA.getSystemTags().findFirst(getIntent().getStringExtra("identifier"));
		// The metadata is transient: after a start from the cache it is read from the KML again.
		if (map.infoTitle == null) {
			map.importTitles(null);
		}
		pageTitle = getString(R.string.title_map_info);
		pageName = "MapInfo/" + map.infoTitle;
		pageFile = R.string.map_info_file_name;
	}

	@Override
	protected String getPageContent() {
		// The template is read and styled first, then filled with the map's metadata.
		return InfoActivity.fillMapInfo(super.getPageContent(), map.infoTitle, map.creator, map.created,
				map.description, map.rights, map.contributor, map.reference);
	}
}
