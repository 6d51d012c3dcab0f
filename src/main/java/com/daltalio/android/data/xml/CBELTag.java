/*
 * Tag node of the tree: a folder with an optional id attribute that opens in the list view and
 * shows the folder icon as its thumbnail. Its members and list items come from the CBELFolder
 * logic it extends.
 */
package com.daltalio.android.data.xml;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.list.CBListViewActivity;
import com.daltalio.android.util.ActivityLoader;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "tag")
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELTag extends CBELFolder implements ListItem {

	@Attribute(required = false)
	protected String id;

	protected HashMap<String, CBELTag> tagMap = null;

	@Override
	public int open(Activity activity, CBNamedElement element) {
		Class<?> activityClass = ActivityLoader.resolveActivityClass(CBListViewActivity.class.getSimpleName());
		Intent i = new Intent(activity.getApplication(), activityClass);
		// Passes the tag itself under the node extra.
		i.putExtra("node", this);
		activity.startActivity(i);
    	activity.overridePendingTransition(R.anim.animation_slidein_right, R.anim.animation_slideout_left);
		// Always returns 1, the same value CBELMap.open returns.
		return 1;
	}

	@Override
	public Bitmap getThumbnail() {
		return BitmapFactory.decodeResource(AppEnvironment.DATA.getContext().getResources(), R.drawable.list_folder);
	}

	public String getId() {
		return id;
	}
}
