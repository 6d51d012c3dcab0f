/*
 * Models a web link element read from XML that opens either in the app's own web view activity or
 * through a system VIEW intent, and picks a URL from its alter entries by device, orientation and
 * language. getAltDict groups the alter entries once into a device → orientation → language → URL
 * table for the fixed devices Android, Android-large and default. resolveUrl walks that table with
 * fallbacks. launchElement reads the openAs meta through the lazily built metaMap.
 */
package com.daltalio.android.data.xml;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.daltalio.android.CBStartViewActivity;
import com.daltalio.android.CBWebViewActivity;
import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.util.ActivityLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "web", strict = false)
@Namespace(reference = "http://maps.example/ns/2.0")
public class CBELWeb extends CBNamedElement implements CBLaunchable {
	private HashMap<String,CBELMeta> metaMap = null;
	private HashMap<String, HashMap<String,HashMap<String,String>>> refs = null;

	@Attribute(name = "ref")
	private String ref;
	@ElementList(entry = "alter", inline = true)
	private List<CBELAlter> alters;
	@ElementList(entry = "meta", inline = true)
	private List<CBELMeta> metas;

	/**
	 * Cache built by getAltDict; transient, so after Java deserialization it is null and
	 * getAltDict rebuilds it on first use.
	 */
	private transient HashMap<String,HashMap<String,HashMap<String,String>>> altDict = null;

	@Namespace(reference = "http://maps.example/ns/2.0")
	@Root(name = "alter", strict = false)
	private static class CBELAlter extends CBLocalizedElement {
		@Attribute(name = "device", required = false)
		private String device;

		@Attribute(name = "orientation", required = false)
		private String orientation;

		@Attribute(name = "ref")
		private String ref;

		private String getDevice() {
			if (device == null)
				device = "default";
			return device;
		}

		private String getOrientation() {
			if (orientation == null)
				orientation = "default";
			return orientation;
		}
	};

	/**
	 * Adds one alter to the orientation → language → URL map for its device. The literal ref
	 * "deny" (any case) is stored as is; any other ref is resolved against baseURL. The first ref
	 * stored for an orientation is also kept under the key "first", so resolveUrl has a last
	 * resort when neither the current language nor English is present; later alters only add or
	 * overwrite language keys.
	 */
	private void addAlternative( CBELAlter alter, HashMap<String, HashMap<String,String> > tagDict ) {
		HashMap<String, String> tmpDict = null;
		String ref;

		if (alter.ref.equalsIgnoreCase("deny"))
			ref = alter.ref;
		else
			ref = baseURL.resolve(alter.ref).toString();
		if (! tagDict.containsKey(alter.getOrientation())) {
			tmpDict = new HashMap<String, String> ();
			tmpDict.put("first", ref);
			tagDict.put(alter.getOrientation(), tmpDict);
		}
		else
			tmpDict = tagDict.get(alter.getOrientation());
		tmpDict.put(alter.getLang(), ref);
	}


	/**
	 * Collects only alters whose device matches exactly; returns an empty map when none do.
	 */
	private HashMap<String, HashMap<String,String>> buildAlternatives( String device ) {
		HashMap<String, HashMap<String,String> > tagDict = new HashMap<String, HashMap<String,String> >();

		for (CBELAlter e : getAlters()) {
			if (e.getDevice().equals(device))
				addAlternative(e, tagDict);
		}
		return tagDict;
	}

	/**
	 * Once built it holds exactly the three keys Android, Android-large and default, each possibly
	 * mapping to an empty map; alters naming any other device are never reached through this
	 * table.
	 */
	private HashMap<String,HashMap<String,HashMap<String,String>>> getAltDict() {
		if (altDict == null ) {
			altDict = new HashMap<String,HashMap<String,HashMap<String,String>>>();
			altDict.put("Android", buildAlternatives("Android") );
			altDict.put("Android-large", buildAlternatives("Android-large") );
			altDict.put("default", buildAlternatives("default") );
		}
		return altDict;
	}

	@Override
	public int open(Activity activity, CBNamedElement namedElement) {
		return launchElement(activity, namedElement, false);
	}
	
	/**
	 * Returns 1 when the in-app web view activity was started, 0 when the identifier was handed to
	 * the system as a VIEW intent. In-app opening needs a meta with key openAs whose value is
	 * exactly inapp; the intent carries this element as node and whether the caller is the start
	 * view activity.
	 */
	public int launchElement( Activity activity, CBNamedElement namedElement, boolean startFromMarker ) {
		int ret = 0;
		CBELMeta meta = getMeta("openAs");
		if ((meta != null) && meta.getValue().equals("inapp")) {
			Class<?> target=
					ActivityLoader.resolveActivityClass(CBWebViewActivity.class.getSimpleName());
	        Intent intent = new Intent(activity.getApplication(), target);
	        intent.putExtra("startFrom", activity instanceof CBStartViewActivity);
			intent.putExtra("node", this);
            activity.startActivity(intent);
			ret = 1;
		}
		else {
			activity.startActivity( new Intent( "android.intent.action.VIEW", Uri.parse(identifier)) );
		}
		return ret;
	}

	public String getRef() {
		return ref;
	}
	
	/**
	 * Device is Android-large on large screen layouts, else Android; orientation is landscape only
	 * when rotation equals ORIENTATION_LANDSCAPE. Example: a large screen in landscape with no
	 * Android-large alters falls back to the Android map's landscape entry, then that map's
	 * default orientation; if still nothing, the default device map's landscape or default entry;
	 * with no match at all the identifier is returned.
	 */
	public String resolveUrl( int rotation ) {
		String device = "Android";
		String orientation = "portrait";
		int screenSize = AppEnvironment.DATA.getContext().getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK;
		String lang = AppEnvironment.DATA.getLanguage();
		HashMap<String,String> urls = null;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			device += "-large";
		if (rotation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "landscape";

		HashMap<String,HashMap<String,String>> alternatives = null;
		// Both possible device names are keys of getAltDict, so this branch is always taken.
		if (getAltDict().containsKey(device)) {
			alternatives = getAltDict().get(device);
			if (! alternatives.containsKey(orientation)) {
				if (device.equalsIgnoreCase("Android-large") && getAltDict().containsKey("Android"))
				{
					alternatives = getAltDict().get("Android");
					if (alternatives.containsKey(orientation))
						urls = alternatives.get(orientation);
				}
			}
			else
				urls = alternatives.get(orientation);
			if ((urls == null) && alternatives.containsKey("default"))
				urls = alternatives.get("default");
		}
		// The default device table always exists, but get(key) yields null when it has neither the
		// orientation nor default.
		if (urls == null) {
			alternatives = getAltDict().get("default");
			String key = "default";
			if (alternatives.containsKey(orientation))
				key = orientation;
			urls = alternatives.get(key);
		}
		if (urls == null)
			return identifier;

		// prefer the current language, then English, then the first registered entry
		if (urls.containsKey(lang))
			return urls.get(lang);
		if (urls.containsKey("en"))
			return urls.get("en");
		if (urls.containsKey("first"))
			return urls.get("first");
		return identifier;
	}

	/**
	 * Builds metaMap from metas on the first call; a later meta with a duplicate key replaces an
	 * earlier one.
	 */
	public CBELMeta getMeta(String key) {
		if (metaMap == null) {
			metaMap = new HashMap<String, CBELMeta>();
			for (CBELMeta m : metas) {
				metaMap.put(m.getKey(), m);
			}
		}
		return metaMap.get(key);
	}
	
	public String getPortraitUrl() {
		return resolveUrl( Configuration.ORIENTATION_PORTRAIT );
	}
	
	@Override
	public Bitmap getThumbnail() {
		// Every web element shows the same folder icon, decoded anew on each call.
		return BitmapFactory.decodeResource(AppEnvironment.DATA.getContext().getResources(), R.drawable.list_folder);	
	}
	
	/**
	 * Rebuilds the table for the device on each call instead of reading the cached getAltDict.
	 */
	public boolean hasAlternatives( String device ) {
		return buildAlternatives(device).size() > 0;	
	}
	
	/**
	 * Replaces a null list with an empty one, so callers can iterate without a null check.
	 */
	public List<CBELAlter> getAlters() {
		if (alters == null)
			alters = new ArrayList<CBELAlter>(0);
		return alters;
	}
}
