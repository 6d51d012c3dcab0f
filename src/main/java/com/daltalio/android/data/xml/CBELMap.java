/*
 * Map entry in the parsed XML tree, bound from a map element whose ref attribute names its KML
 * file. Opening it starts the map view with the map itself as an intent extra. The transient
 * fields are filled by importTitles from the loaded document and are left out of Java
 * serialization. Localized lookups choose among same-named elements by xml:lang, preferring the
 * device language, then English, then the first match for selectable maps. getExternalLandmarks
 * gathers styles and landmark markup from linked landmark folders into one cached string.
 */
package com.daltalio.android.data.xml;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.extlandmark.CBMLLandmarkFolder;
import com.daltalio.android.map.CBMapBaseViewActivity;
import com.daltalio.android.util.ActivityLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Root(name = "map", strict = false)
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELMap extends CBNamedElement implements ListItem {
	@Attribute
	private String ref;
	public transient String infoTitle = null;
	public transient String creator = null;
	public transient String created = null;
	public transient String description = null;
	public transient String rights = null;
	public transient String contributor = null;
	public transient String reference = null;
	public String initialLM = "";
	public transient String externalLandmarkFolders = null;

	/**
	 * Ignores the given element; opens the map view with this map as an extra and always returns
	 * 1.
	 */
	@Override
	public int open(Activity activity, CBNamedElement element) {
    	Class<?> activityClass = ActivityLoader.resolveActivityClass(CBMapBaseViewActivity.class.getSimpleName());
    	Intent i = new Intent(activity.getApplication(), activityClass);
    	i.putExtra("map", this);
    	activity.startActivity(i);
    	activity.overridePendingTransition(R.anim.animation_slidein_right, R.anim.animation_slideout_left);
		return 1;
	}
	
	/**
	 * Searches all descendants of the element stored under "first" for the given tag name. The
	 * result maps each xml:lang value to its element; elements without one are filed under the
	 * device language. "first" maps to the earliest match in document order. A later element with
	 * the same language replaces an earlier one. The map is empty when there is no "first" element
	 * or no match.
	 */
	Map<String, Element> findElements(String path,
			Map<String, Element> currentMatch) {
		HashMap<String, Element> resultMatch = new HashMap<String, Element>();
		Element op;
		Element first = currentMatch.get("first");
		if(first != null) {
			NodeList opNList = first.getElementsByTagName(path);
			if(opNList != null) {
				boolean isFirst = true;
				for(int i = 0; i < opNList.getLength(); i++){
					op = (Element) opNList.item(i);
					if(isFirst) {
						resultMatch.put("first", op);
						isFirst = false;
					}
					String lang = op.getAttribute("xml:lang");
						if(lang == null || lang.length() == 0) {
							lang = AppEnvironment.DATA.getLanguage();
						}
					resultMatch.put(lang, op);
				}
			}
		}
		return resultMatch;
	}

	@Override
	public void importTitles(String path) {	
		// Loads the KML document at path. The localized texts below are read from it, and node is
		// cleared at the end.
		this.loadDocument(path);
		Map opMatch = getLocalizedTexts("//kml/Document/title");
		
		if (names == null) {
			names = new ArrayList<CBELName>();
		}			
		getNameFor("en");
		Iterator<String> iter = opMatch.keySet().iterator();
		while (iter.hasNext()) {
			String lang = iter.next();
			String value = (String) opMatch.get(lang);
			// Each document title in a language that nameMap does not already hold becomes a new
			// CBELName.
			if (!nameMap.containsKey(lang)) {
				CBELName name = new CBELName();
				name.setTitle(value, lang);
				names.add(name);
			}
		}
		findName("en", true);
		opMatch.clear();
		
		// Selects the metadata element per language. Each dcterms field below then picks its own
		// language variant from it, giving an empty string when the field is absent.
		opMatch = selectLocalizedElements("//kml/Document/metaData");
		infoTitle = getTextContent("dcterms:title", opMatch);
		// When there is no dcterms:title, the info title falls back to the entry's display title.
		if (infoTitle.equals("")) {
			infoTitle = this.getTitle();
		}
		creator = getTextContent("dcterms:creator", opMatch);		
		created = getTextContent("dcterms:created", opMatch);	
		description = getTextContent("dcterms:description", opMatch);		
		rights = getTextContent("dcterms:rights", opMatch);		
		contributor = getTextContent("dcterms:contributor", opMatch);		
		reference = getTextContent("dcterms:reference", opMatch);		
		opMatch.clear();
		this.node = null;		
	}	

	public String getThumbnailPath(){
		MapLocator loc = new MapLocator();
		// The thumbnail sits next to the KML file, e.g. ref "maps/a.kml" gives "maps/a_t.jpg".
		loc.setUrl(URI.create("http://content.maps.example").resolve(ref.replace(".kml", "_t.jpg")).toString());
		return ref.replace(".kml", "_t.jpg");
	}


	/**
	 * Picks the variant for the device language, else English, else the first match when the map
	 * is selectable; otherwise returns null. E.g. variants ja and en on a device set to fr give
	 * the en element.
	 */
	Element findElement(String path, Map<String, Element> currentMatch) {
		Map<String, Element> opMatch = findElements(path, currentMatch);
		Element result = opMatch.get(AppEnvironment.DATA.getLanguage());
		if(result != null) {
			opMatch.clear();
			return result;
		}
		result = opMatch.get("en");
		if(result != null) {
			opMatch.clear();
			return result;
		}
		if(this.isSelectable()){
			result = opMatch.get("first");
		}
		opMatch.clear();
		return result;
	}
	
	public void setIdentifier(String id){
		this.identifier = id;
	}

	public String getRef() {
		return ref;
	}
	
	@Override
	public Bitmap getThumbnail() {
		URI loc = URI.create("http://content.maps.example");
		String path = getThumbnailPath();
		MapLocator mloc = new MapLocator();
		// Turns the relative thumbnail path into a content-host URL. Its local file path then
		// comes from MapLocator.resolveUri under the app data directory.
		mloc.setUriInternal(loc.resolve(path));
		Bitmap result = null;
		try (FileInputStream fis = new FileInputStream(new File(mloc.getPath()))) {
			result = BitmapFactory.decodeStream(fis);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an empty string, not null, when no variant is found, so callers can call equals on
	 * the result directly.
	 */
	String getTextContent(String path, Map<String, Element> currentMatch) {
		String resultText = "";
		Element item = findElement(path, currentMatch);
		if(item != null) {
			resultText = item.getTextContent();
		}
		return resultText;
	}	

	public String getExternalLandmarks() {
		if (externalLandmarkFolders == null) {
			// The empty string is stored before parsing. If parsing fails partway, the text
			// appended so far is kept, and later calls return it without retrying.
			externalLandmarkFolders = "";
			XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
			try {
	            // Matches Folder elements under Document that are typed landmark or have no type
	            // at all.
	            XPathExpression expression = xpath.compile("Document/Folder[@type='landmark' or not(@type)]");
	            NodeList nodes = (NodeList) expression.evaluate(this.getDocument().getDocumentElement(), XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element)nodes.item(i);
					String href = (String)xpath.compile("@href").evaluate(node, XPathConstants.STRING);
					if (href!=null && href.length()>0) {
						String pathHref = URI.create(this.identifier).resolve(href).toString();
						Object folderObj = CBMLLandmarkFolder.loadFolder(pathHref);
						List<CBMLLandmarkFolder> folderList;
						// loadFolder returns either one folder or a list of them; both cases are
						// handled as a list.
						if (folderObj instanceof CBMLLandmarkFolder) {
							folderList = Arrays.asList((CBMLLandmarkFolder)folderObj);
						} else {
							folderList = (List<CBMLLandmarkFolder>)folderObj;
						}
						// Styles come from the first folder only. Landmarks from every folder are
						// then serialized without an XML declaration and appended. An empty list
						// throws here, which ends the scan through the catch below.
						externalLandmarkFolders += folderList.get(0).getStyles();
						for (CBMLLandmarkFolder folder : folderList) {
							DOMSource domSource = new DOMSource(folder.getLandmarks());
							StringWriter writer = new StringWriter();
							TransformerFactory tf = TransformerFactory.newInstance();
							Transformer transformer = tf.newTransformer();
							transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
							transformer.transform(domSource, new StreamResult(writer));
							externalLandmarkFolders += writer.toString();
						}
					}
				}
			} catch (Exception e) {
				// Any load, parse or transform error stops the scan and is only logged.
				Log.e("error", "parse error : "+e.getLocalizedMessage());
			}
		}
		return externalLandmarkFolders;
	}
	
}
