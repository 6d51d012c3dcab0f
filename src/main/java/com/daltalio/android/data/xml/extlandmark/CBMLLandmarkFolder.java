/*
 * Represents one landmark folder element and loads folders referenced by URL. loadFolder parses
 * the document behind the URL and returns all of its folders when the URL has no fragment.
 * Otherwise it returns the single folder whose identifier equals the URL.
 */
package com.daltalio.android.data.xml.extlandmark;

import com.daltalio.android.data.MapLocator;

import org.w3c.dom.Element;

public class CBMLLandmarkFolder extends CBMLExtLandmark {
	Element landmarks;

	public static Object loadFolder(String url) {

		MapLocator mapLocator = new MapLocator();
		mapLocator.setUrl(url);
		CBMLExtLandmark landmarks = (CBMLExtLandmark) CBMLExtLandmark.createFromUrl(mapLocator.getFullUrl(false));
		if (mapLocator.getFragment() == null || mapLocator.getFragment().length() == 0) {

			return landmarks.getLandmarkFolders();

		}

		return landmarks.getLandmarkFolder(url);
	}

	public void setLandmarks(Element node, String lang) {
		landmarks = node;
	}

	public Element getLandmarks() {
		return landmarks;
	}

}
