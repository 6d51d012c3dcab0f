package com.daltalio.android.data.xml;

import android.app.Activity;

/**
 * A list item that launches itself; startFromMarker tells whether it is opened from the start.
 */
public interface CBLaunchable extends ListItem {
	/**
	 * Items that can appear in lists and open themselves when chosen.
	 */
	public int launchElement(Activity activity, CBNamedElement namedElement, boolean startFromMarker);
}
