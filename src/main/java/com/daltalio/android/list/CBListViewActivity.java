/*
 * Shows a folder's contents as a list and opens the row the user taps. setupContent takes the
 * folder from the intent's "node" extra, or the first system tag matching the package URL when
 * none was passed. It hands the folder to ElementListAdapter and records a page view named after
 * the folder's local path. Touch and click listeners on the list drive the adapter's row
 * highlighting.
 */
package com.daltalio.android.list;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daltalio.android.R;
import com.daltalio.android.baseactivity.CBActionBarBaseActivity;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELFolder;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.data.xml.CBELTag;
import com.daltalio.android.util.ActivityLoader;

import java.io.Serializable;
import java.util.Map;

public class CBListViewActivity extends CBActionBarBaseActivity {

	private void addFooter() {
		ListView listView = (ListView) findViewById(R.id.CBListView);
		final LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.list_bg_bottom_sdw_footer, null);
		// Passing false makes the footer unselectable. It is added before setAdapter, which older
		// Android versions require for footers.
		listView.addFooterView(footer, null, false);
	}

	protected void setupContent() {
		this.setContentView(R.layout.list);
		this.setupTopBar();

		this.setTitle(this.getText(R.string.title_map_list));
		addFooter();

		Serializable extra = getIntent().getSerializableExtra("node");
		CBELFolder tags;
		if (extra == null || !(extra instanceof CBELFolder)) {
			MapLocator mapLocator = new MapLocator();
			tags = (CBELFolder) AppEnvironment.DATA.getSystemTags().findFirst(mapLocator.getPackageUrl());
		} else {
			tags = (CBELFolder) extra;
		}

		final ElementListAdapter adapter = new ElementListAdapter(this, tags);
		final ListView listView = (ListView) findViewById(R.id.CBListView);
		listView.setAdapter(adapter);

		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Any finger lift clears every highlight, including one left when a touch ends
					// outside its row. Returning false lets the list still deliver clicks.
					adapter.setAllSelected(false);
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setRowSelected(false, position);
				Map<String, Object> data = (Map<String, Object>) listView.getItemAtPosition(position);

				// Only tag and map rows open a URL; any other row just loses its highlight.
				if (data.containsKey("LIST_TAG_DATA")) {
					CBELTag tag = (CBELTag) data.get("LIST_TAG_DATA");
					ActivityLoader.createUrlOpener().open(tag.identifier, CBListViewActivity.this);
				} else if (data.containsKey("LIST_MAP_DATA")) {
					CBELMap map = (CBELMap) data.get("LIST_MAP_DATA");
					ActivityLoader.createUrlOpener().open(map.identifier, CBListViewActivity.this);
				} else {
					return;
				}
			}
		});

		MapLocator mapLocator = new MapLocator();
		mapLocator.setUrl(tags.identifier);
		this.pageName = "List" + mapLocator.getLocalPath();
		this.trackPage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupContent();
	}
}
