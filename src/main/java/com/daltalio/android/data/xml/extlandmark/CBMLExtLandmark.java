/*
 * Loads a landmark document named by identifier and gathers its landmark folders. getDocument
 * parses the file located through MapLocator on first use, reading from assets when the path is
 * relative. getLandmarkFolders selects Folder elements that are landmark-typed or untyped. Inline
 * folders get the document URI plus a fragment as identifier, while folders with an href are
 * loaded from that other document through CBMLLandmarkFolder and merged, skipping duplicate
 * identifiers. getLandmarkFolder looks a folder up by identifier, and getStyles pulls the raw
 * Style markup from the same file.
 */
package com.daltalio.android.data.xml.extlandmark;

import android.util.Log;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.util.AppUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CBMLExtLandmark {
	Document node;
	List<?> landmarkFolders;
	Map<String, ?> landmarkFoldersDict;
	boolean useBundle = false;
	public String identifier;

	public static Object createFromUrl(String url) {
		return CBMLExtLandmark.createFromUrl(url, false);
	}

	/**
	 * Stores the URL as identifier and parses the document immediately, so the returned object
	 * already holds it if parsing succeeded.
	 */
	public static Object create(String path_arg, String url, boolean useBundle){
		CBMLExtLandmark ml = null;
		MapLocator mapLocator = new MapLocator();
		mapLocator.setUrl(url);
		if(path_arg == null) {
			if (useBundle) {
				path_arg = mapLocator.getName();
			} else {
				path_arg = mapLocator.getUriString();
			}
		}
		ml = new CBMLExtLandmark();
		ml.initialize(null, url, useBundle);
		ml.getDocument();
		return ml;
	}

	public static Object createFromUrl(String url, boolean useBundle) {
		return CBMLExtLandmark.create(null, url, useBundle);
	}


	public List<Object> getLandmarkFolders() {
		final Map<String, Object> dict = new HashMap<String, Object>();
		final List<Object> folders = new ArrayList<Object>();

		XPath xPathFactory = XPathFactory.newInstance().newXPath();

		try {

			// The path is relative to the root element, so it matches Folder elements under the
			// root's Document children.
			NodeList nodelist = (NodeList) xPathFactory.evaluate("Document/Folder[@type='landmark' or not(@type)]", this.getDocument()
					.getDocumentElement(), XPathConstants.NODESET);

			for (int i = 0; i < nodelist.getLength(); i++) {
				final Element item = (Element) nodelist.item(i);
				CBMLLandmarkFolder folder = new CBMLLandmarkFolder();
				folder.setLandmarks(item, "en");

				String href = (String) xPathFactory.evaluate("@href", item, XPathConstants.STRING);
				if (href != null && href.length() > 0) {
					URI uri = URI.create(this.identifier);
					String url = uri.resolve(href).toString();
					// loadFolder may return one folder, a list or null; null skips this entry.
					Object landmarks = CBMLLandmarkFolder.loadFolder(url);
					if (landmarks == null)
						continue;
					List<CBMLLandmarkFolder> list = landmarks instanceof CBMLLandmarkFolder ? Arrays.asList((CBMLLandmarkFolder) landmarks)
							: (List<CBMLLandmarkFolder>) landmarks;
					for (CBMLLandmarkFolder landmarkFolder : list) {
						String key = landmarkFolder.identifier;
						// The first folder with a given identifier wins, and later duplicates from
						// linked documents are dropped.
						if (dict.containsKey(key))
							continue;
						folders.add(landmarkFolder);
						dict.put(key, landmarkFolder);
					}
				} else {
					String id_attr = (String) xPathFactory.evaluate("@id", item, XPathConstants.STRING);
					if (id_attr == null || id_attr.length() == 0)
						id_attr = "landmark1";
					String key = URI.create(this.identifier).resolve("#" + id_attr).toString();
					folder.identifier = key;
					dict.put(key, folder);
					folders.add(folder);
				}

			}
		} catch (Exception e) {
			Log.e("error", "parse error : " + e.getLocalizedMessage());
		}
		// Both fields are replaced on every call, so getLandmarkFolder always works from a fresh
		// scan.
		landmarkFolders = folders;
		landmarkFoldersDict = dict;
		return folders;
	}

	public void initialize(Document node, String identifier, boolean useBundle) {
		this.node = node;
		this.identifier = identifier;
		this.useBundle = useBundle;
	}

	public CBMLLandmarkFolder getLandmarkFolder(String url) {
		// Rescans the whole document on every lookup. url must equal an identifier exactly as
		// built in getLandmarkFolders.
		this.getLandmarkFolders();
		return (CBMLLandmarkFolder) landmarkFoldersDict.get(url);
	}

	public Document getDocument() {
		if (node == null) {
			MapLocator mapLocator = new MapLocator();
			mapLocator.setUrl(identifier);
			String path_arg = mapLocator.getPath();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				if (AppUtils.isRelativePath(path_arg)) {
					node = builder.parse(AppEnvironment.DATA.getContext().getAssets().open(path_arg));
				} else {
					node = builder.parse(new File(path_arg));
				}

			} catch (Exception e) {
				Log.e("error", "xml parse error : " + e.getLocalizedMessage());
			}
		}
		return node;
	}

	public String getStyles() {
		String styles = "";

		MapLocator mapLocator = new MapLocator();
		mapLocator.setUrl(identifier);

		String path = mapLocator.getPath();
		String kmlString = AppUtils.readFileText(path);
		// Newlines are removed first because . does not match them. The lazy .+? then ends each
		// match at the nearest </Style>, and matches are appended in order. A tag written as
		// <Style> without attributes is not matched, since the pattern needs a space.
		String oneLine = kmlString.replaceAll("\n", "");
		Pattern p = Pattern.compile("<Style .+?</Style>");
		Matcher m = p.matcher(oneLine);
		while (m.find()) {
			styles += m.group();
		}
		return styles;
	}

}
