/*
 * Declares what a list row needs from an element: opening it, a thumbnail and a title.
 */
package com.daltalio.android.data.xml;

import android.app.Activity;
import android.graphics.Bitmap;

public interface ListItem {
	public int open(Activity activity, CBNamedElement element);

	public Bitmap getThumbnail();

	public String getTitle();
}
