/*
 * Maps a simple class name to the class to use for it, letting a string resource name a
 * replacement class, and builds the URL opener from that mapping. resolveActivityClass compares
 * the name against a fixed set of built-in class names. On a match it looks up a string resource
 * through the context from AppEnvironment.DATA, loads the class that string names, and falls back
 * to the built-in class if anything in that lookup throws. createUrlOpener runs the same lookup
 * for CBURLOpener and instantiates the resulting class.
 */
package com.daltalio.android.util;

import com.daltalio.android.ApplicationInfoActivity;
import com.daltalio.android.CBHelpViewActivity;
import com.daltalio.android.CBLegalViewActivity;
import com.daltalio.android.CBMapInfoViewActivity;
import com.daltalio.android.CBPackageInfoViewActivity;
import com.daltalio.android.CBURLOpener;
import com.daltalio.android.CBWebViewActivity;
import com.daltalio.android.ContentOpener;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.list.CBListViewActivity;
import com.daltalio.android.map.CBMapBaseViewActivity;

public class ActivityLoader {

	/**
	 * Get supported activity class. A class name given in a string resource
	 * takes precedence over the built-in class.
	 * 
	 * @param name
	 * @return
	 */
	public static Class<?> resolveActivityClass(String name) {
		// Stays null when the name matches none of the branches, so an unknown name returns null;
		// a null name throws at the first equals call.
		Class<?> clazz = null;
		if (name.equals(CBWebViewActivity.class.getSimpleName())) {
			try {
				// getIdentifier returns 0 when no string resource has that name, and getString
				// then throws; Class.forName throws when the string is not a loadable class; both
				// cases land in the catch below.
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_Mf248FI6RU_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				// Any exception from the lookup selects the built-in class, so a missing or bad
				// resource never stops resolution for a known name.
				clazz = CBWebViewActivity.class;
			}
		}
		else if (name.equals(CBMapBaseViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_1ISDUz0o9p_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBMapBaseViewActivity.class;
			}
		}
		else if (name.equals(CBListViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_NkL52L9Uhk_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBListViewActivity.class;
			}
		}
		else if (name.equals(CBHelpViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_qNPgO21tP1_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBHelpViewActivity.class;
			}
		}
		else if (name.equals(CBLegalViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_8XIsA2CbVL_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBLegalViewActivity.class;
			}
		}
		else if (name.equals(CBMapInfoViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_IxZ4YghRiF_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBMapInfoViewActivity.class;
			}
		}
		else if (name.equals(CBPackageInfoViewActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_mk5PxzXhMu_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBPackageInfoViewActivity.class;
			}
		}
		else if (name.equals(ApplicationInfoActivity.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_N6fCnTy5E9_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = ApplicationInfoActivity.class;
			}
		}
		else if (name.equals(CBURLOpener.class.getSimpleName())) {
			try {
				clazz = Class.forName(AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources()
						.getIdentifier("_chiziburari_Y2EypC8ihQ_", "string", AppEnvironment.DATA.getContext().getPackageName())));
			}
			catch (Exception e) {
				clazz = CBURLOpener.class;
			}
		}
		
		// Matching uses equals on simple names, so it is exact and case-sensitive, and the branch
		// order only matters if two built-in classes share a simple name.
		return clazz;
	}
	
	/**
	 * Create content opener instance.
	 * 
	 * @return
	 */
	public static ContentOpener createUrlOpener() {
		ContentOpener opener = null;
		try {
			// This branch always yields a class, either the one named by the resource or
			// CBURLOpener itself, so clazz is never null here.
			Class<?> clazz = ActivityLoader.resolveActivityClass(CBURLOpener.class.getSimpleName());
			// A replacement class must implement ContentOpener and have an accessible no-argument
			// constructor; instantiation and access failures fall back to a plain CBURLOpener
			// below.
			opener = (ContentOpener)clazz.newInstance();
		} 
		catch (InstantiationException e) {
			opener = new CBURLOpener();
		}
		catch (IllegalAccessException e) {
			opener = new CBURLOpener();
		}
		// On a normal return the opener is never null.
		return opener;
	}	
}
