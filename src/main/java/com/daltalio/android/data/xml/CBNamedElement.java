/*
 * Holds a named element backed by an XML document. It keeps a list of localized CBELName entries,
 * an identifier resolved from a base URI, and a document that is parsed only when first needed.
 * findName builds a language map over the names and falls back to English, then to the first
 * entry. selectLocalizedElements runs an XPath query on the document and caches the matches per
 * query, keyed by xml:lang. importTitles uses both: it parses the document, adds a name for each
 * title language not yet known, then drops the document.
 */
package com.daltalio.android.data.xml;

import android.app.Activity;
import android.util.Log;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.simpleframework.xml.ElementList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CBNamedElement implements Serializable {
	/**
	 * Set only by setBaseURL, and used by loadDocument to locate the file when no path is given.
	 */
	public String identifier = null;
	@ElementList(entry = "name", inline = true, required = false)
	protected List<CBELName> names = null;
	protected HashMap<String, CBELName> nameMap = null;
	protected URI baseURL = null;
	/**
	 * Both fields are transient, so after deserialization they start null and are rebuilt on
	 * demand by selectLocalizedElements and loadDocument.
	 */
	protected transient HashMap<String, HashMap<String, Element>> localedValueSet = null;
	protected transient Document node = null;

	public boolean isSelectable() {
		return true;
	}

	public int open(Activity activity, CBNamedElement element) {
		return 0;
	}

	/**
	 * Rebuilds the language map when it is missing or flush is true, so names added later stay
	 * invisible until a flush. For duplicate languages the later name wins, while "first" keeps
	 * the earliest. Example: with names ja then fr, asking for de finds neither de nor en and
	 * returns the ja name.
	 */
	public CBELName findName(String lang, boolean flush) {
		if (names == null)
			return null;

		if (nameMap == null || flush) {
			nameMap = new HashMap<String, CBELName>();
			for (CBELName name : names) {
				nameMap.put(name.getLang(), name);
				if (!nameMap.containsKey("first"))
					nameMap.put("first", name);
			}
		}

		CBELName val;
		if (nameMap.containsKey(lang))
			val = nameMap.get(lang);
		else if (nameMap.containsKey("en"))
			val = nameMap.get("en");
		else if (nameMap.containsKey("first"))
			val = nameMap.get("first");
		else
			return null;

		return val;
	}

	public HashMap<String, Element> selectLocalizedElements(Object query) {
		// The query is either the XPath string itself or a list whose first item is that string.
		String xpath = query instanceof String ? (String) query : (String) ((ArrayList<Object>) query).get(0);
		if (localedValueSet == null)
			localedValueSet = new HashMap<String, HashMap<String, Element>>();

		// An empty cached set counts as a miss. A set emptied by getLocalizedTexts is therefore
		// queried again.
		HashMap<String, Element> set = localedValueSet.get(xpath);
		if (set != null && !set.isEmpty())
			return set;

		XPath xPathFactory = XPathFactory.newInstance().newXPath();
		xPathFactory.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				if (prefix == null) {
					throw new NullPointerException("Null prefix");
				} else if ("k".equals(prefix)) {
					return "http://earth.google.com/kml/2.1";
				} else if ("i".equals(prefix)) {
					return "http://illustmap.org/ns/2.0";
				} else if ("xml".equals(prefix)) {
					return XMLConstants.XML_NS_URI;
				}
				// Unknown prefixes map to no namespace.
				return "";
			}

			// This method isn't necessary for XPath processing.
			@Override
			public String getPrefix(String uri) {
				throw new UnsupportedOperationException();
			}

			// This method isn't necessary for XPath processing either.
			@Override
			@SuppressWarnings("unchecked")
			public Iterator getPrefixes(String uri) {
				throw new UnsupportedOperationException();
			}
		});
		set = new HashMap<String, Element>();

		// With no document the empty set is returned uncached, so a later call retries.
		if (getDocument() == null)
			return set;

		try {
			NodeList nodelist = (NodeList) xPathFactory.evaluate(xpath, getDocument().getDocumentElement(), XPathConstants.NODESET);
			boolean first = true;
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element text = (Element) nodelist.item(i);
				if (first) {
					set.put("first", text);
					first = false;
				}
				// Elements without xml:lang are filed under the app's current language. A later
				// element with the same language replaces an earlier one, while "first" always
				// holds the first match.
				String lang = text.getAttribute("xml:lang");
				if (lang == null || lang.length() == 0)
					lang = AppEnvironment.DATA.getLanguage();
				set.put(lang, text);
			}

		} catch (Exception e) {
			Log.e("error", "parse error : " + e.getLocalizedMessage());
		}

		// After a parse error the partial or empty set is still cached.
		localedValueSet.put(xpath, set);

		return set;
	}

	public void importTitles(String path_arg) {
		loadDocument(path_arg);
		Map<String, String> titles = this.getLocalizedTexts("//kml/Document/title");
		if (names == null)
			names = new ArrayList<CBELName>();
		// Called for its side effect of building nameMap, which the loop below reads.
		getNameFor("en");
		for (String lang : titles.keySet()) {
			String title = titles.get(lang);
			// The titles' own "first" key is skipped only when an existing name already filled
			// "first" in nameMap.
			if (!nameMap.containsKey(lang)) {
				CBELName cbname = new CBELName();
				cbname.setTitle(title, lang);
				names.add(cbname);
			}
		}
		// Flushing rebuilds the map so the names just added can be found.
		findName("en", true);

		titles.clear();
		// Drops the parsed document, so the next getDocument reparses it from identifier.
		node = null;
	}

	public void setBaseURL(URI url) {
		String id = "";
		if (this instanceof CBELMap) {
			String ref = ((CBELMap) this).getRef();
			id = url.resolve(ref).toString();
		} else if (this instanceof CBELWeb) {
			String ref = ((CBELWeb) this).getRef();
			id = url.resolve(ref).toString();
		} else if (this instanceof CBELTag) {
			String ref = "#" + ((CBELTag) this).getId();
			id = url.resolve(ref).toString();
		}
		this.identifier = id;
		this.baseURL = url;
	}

	public void addToList(ArrayList<CBNamedElement> list, URI resolvedUrl) {
		this.setBaseURL(resolvedUrl);
		list.add(this);
	}

	public HashMap<String, String> getLocalizedTexts(Object query) {
		HashMap<String, Element> set = this.selectLocalizedElements(query);
		HashMap<String, String> dict = new HashMap<String, String>();
		for (String key : set.keySet()) {
			// A null element yields an empty string.
			String val = set.get(key) != null ? set.get(key).getTextContent() : "";
			dict.put(key, val);
		}
		set.clear();

		return dict;
	}

	public CBELName getNameFor(String lang) {
		return findName(lang, false);
	}

	public String getTitle() {
		return getTitleFor(AppEnvironment.DATA.getLanguage());
	}

	public String getTitleFor(String language) {
		CBELName name = this.getNameFor(language);
		if (name != null) {
			return name.getTitle();
		}
		return "";
	}

	/**
	 * Parses once and returns the cached document afterwards. A relative path is read from the
	 * app's assets and any other path as a file. On failure the error is logged, null is returned,
	 * and the next call tries again.
	 */
	public Document loadDocument(String path_arg) {
		if (node == null) {
			if (path_arg == null) {
				MapLocator mapLocator = new MapLocator();
				mapLocator.setUrl(identifier);
				path_arg = mapLocator.getPath();
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				if (AppUtils.isRelativePath(path_arg)) {
					try (InputStream in = AppEnvironment.DATA.getContext().getAssets().open(path_arg)) {
						node = builder.parse(in);
					}
				} else {
					node = builder.parse(new File(path_arg));
				}

			} catch (Exception e) {
				Log.e("error", "xml parse error : " + e.getLocalizedMessage());
			}
		}
		return node;
	}

	public Document getDocument() {
		return loadDocument(null);
	}

}
