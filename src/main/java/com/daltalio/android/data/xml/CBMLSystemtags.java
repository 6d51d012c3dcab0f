/*
 * Root of the bundled tag list: the folder tree from CBELFolder plus an epoch that decides
 * re-import, metas, and optional settings lists for custom help, CSS and info. Localized entries
 * are chosen with selectLocalized, and the help script, per-scope CSS and info text are built on
 * first request and cached in fields.
 */
package com.daltalio.android.data.xml;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "taglist", strict = false)
@Namespace(reference = "http://maps.example/ns/2.0")
public class CBMLSystemtags extends CBELFolder {

	/**
	 * Kept as text; getEpoch parses it and throws NumberFormatException when it is not a whole
	 * number in int range.
	 */
	@Element
	public String epoch;

	@ElementList(entry = "meta", inline = true)
	public List<CBELMeta> metas;

	private HashMap<String,CBELMeta> metaMap = null;

	@ElementList(entry = "customHelp", inline = true, required = false)
	@Path("settings")
	public List<CBELCustomHelp> customHelp;

	@ElementList(entry = "customCSS", inline = true, required = false)
	@Path("settings")
	private List<CBELCustomCSS> customCSS;

	@ElementList(entry = "customInfo", inline = true, required = false)
	@Path("settings")
	public List<CBELCustomInfo> customInfo;


	/**
	 * Transient, so a deserialized object may hold null here; the getters treat null and empty
	 * alike.
	 */
	protected transient String customHelpString = "";
	private HashMap<String,String> customCSSs = null;
	protected transient String customInfoString = "";

	/**
	 * Prefers the app's current language, then en, then the first item; among duplicates of a
	 * language the last one wins, and an empty list gives null. Example: items de, en, fr with
	 * language fr give fr, with ja give en; items de, it with ja give de.
	 */
	public CBLocalizedElement selectLocalized(String lang, List<?> items) {
		CBLocalizedElement st = null;
		CBLocalizedElement stDef = null;
		CBLocalizedElement stLoc = null;
		for (CBLocalizedElement s : (List<CBLocalizedElement>)items) {
			if (st == null)
				st = s;
			if (s.getLang().equals("en"))
				stDef = s;
			if (s.getLang().equals(AppEnvironment.DATA.getLanguage()))
				stLoc = s;
		}
		if (stLoc != null)
			st = stLoc;
		else if (stDef != null)
			st = stDef;
		return st;
	}

	public int getEpoch() {
		return Integer.parseInt(epoch);
	}

	public CBELMeta getMeta(String key) {
		if (metaMap == null) {
			metaMap = new HashMap<String, CBELMeta>();
			for (CBELMeta m : metas) {
				metaMap.put(m.getKey(), m);
			}
		}
		return metaMap.get(key);
	}
	
	/**
	 * Builds a JavaScript function customize() that calls deleteById for each delete target and
	 * then replaceById for each replace target, keeping only the first replace of a repeated
	 * target. With no localized help entry the result is an empty function; either way it is built
	 * once and cached.
	 */
	public String getCustomHelpScript() {
		if ((customHelpString == null) || customHelpString.equals(""))
		{
			customHelpString = "function customize()\n" +
					"{\n";
			CBELCustomHelp st = (CBELCustomHelp) selectLocalized(AppEnvironment.DATA.getLanguage(), getCustomHelp());
			if (st == null) {
				customHelpString += "}\n";
				return customHelpString;
			}
			for (CBELCustomHelp.CBELDelete d : st.getDeletes()) {
				customHelpString += "\tdeleteById(" + JSONObject.quote(d.getTarget()) + ");\n";
			}
			HashMap<String,String> targetList = new HashMap<String, String>();
			for (CBELCustomHelp.CBELReplace r : st.getReplaces()) {
				String target = r.getTarget();
				if (targetList.containsKey(target))
					continue;
				// Target and text are quoted as JavaScript string literals.
				String text = JSONObject.quote(r.getHelp());
				customHelpString += "\treplaceById(" + JSONObject.quote(target) + "," + text + ");\n";
				targetList.put(target, target);
			}
			targetList.clear();
			customHelpString += "}\n";
		}
		return customHelpString;
	}
	
	/**
	 * Caches one stylesheet per scope: the first custom CSS entry whose target equals scope, else
	 * the localized help.css asset path; empty CSS counts as absent.
	 */
	public String getCustomCss(String scope) {
		if (customCSSs == null)
			customCSSs = new HashMap<String, String> ();
		String css = customCSSs.get(scope);
		if ((css == null) || css.equals("")) {
			for (CBELCustomCSS st : getCustomCSS()) {
				if (st.getTarget().equals(scope)) {
					css = st.getCss();
					break;
				}
			}
			if ((css == null) || css.equals(""))
				css = AppUtils.localizeAssetPath("help.css",
						AppEnvironment.DATA.getLanguage());
			customCSSs.put(scope, css);
		}
		return css;
	}

	public List<CBELCustomHelp> getCustomHelp() {
		if (customHelp == null)
			customHelp = new ArrayList<CBELCustomHelp>(0);
		return customHelp;
	}

	public List<CBELCustomCSS> getCustomCSS() {
		if (customCSS == null)
			customCSS = new ArrayList<CBELCustomCSS>(0);
		return customCSS;
	}

	public List<CBELCustomInfo> getCustomInfo() {
		if (customInfo == null)
			customInfo = new ArrayList<CBELCustomInfo>(0);
		return customInfo;
	}
	
	/**
	 * With no info entry the cached value stays empty, so the lookup runs again on every call.
	 */
	public String getCustomInfoText() {
		if ((customInfoString == null) || customInfoString.equals("")){
			CBELCustomInfo st = (CBELCustomInfo) selectLocalized(AppEnvironment.DATA.getLanguage(), getCustomInfo());
			customInfoString = (st != null) ? st.getHtml() : "";
		}
		return customInfoString;
	}
}
