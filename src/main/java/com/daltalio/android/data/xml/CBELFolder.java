/*
 * Folder node of the parsed XML tree. Tags, maps and web entries are read from under a members
 * element, then flattened into one list and indexed by identifier on demand. getMembers builds
 * both the list and the index, so findFirst and getMembersByIdentifier need it to have run first.
 * getListItems feeds list views with one map per tag and per map entry, keyed by the role each
 * entry plays; web entries are not listed.
 */
package com.daltalio.android.data.xml;

import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;

public class CBELFolder extends CBNamedElement {

	@ElementList(inline = true, entry = "web", required = false)
	@Path(value = "members")
	protected List<CBELWeb> webs;

	@ElementList(inline = true, entry = "tag", required = false)
	@Path(value = "members")
	protected List<CBELTag> tags;

	@ElementList(inline = true, entry = "map", required = false)
	@Path(value = "members")
	protected List<CBELMap> maps;

	protected ArrayList<CBNamedElement> members = null;
	protected HashMap<String, ArrayList<CBNamedElement>> dict = null;

	/**
	 * Builds the member list and the identifier map once, tags with their own members first, then
	 * maps, then webs.
	 */
	public ArrayList<CBNamedElement> getMembers() {
		if (members == null) {
			// This folder's identifier as a URI, passed to each child's addToList.
			URI loc = URI.create(this.identifier);
			ArrayList<CBNamedElement> mems = new ArrayList<CBNamedElement>();
			dict = new HashMap<String, ArrayList<CBNamedElement>>();
			if (tags != null) {
				for (CBELTag t : tags) {
					t.addToList(mems, loc);
					// A tag's own members are flattened in right after it, so nested content
					// appears in the same list.
					mems.addAll(t.getMembers());
				}
			}
			if (maps != null) {
				for (CBELMap m : maps) {
					m.addToList(mems, loc);
				}
			}
			if (webs != null) {
				for (CBELWeb m : webs) {
					m.addToList(mems, loc);
				}
			}
			members = mems;
			// Several members can share an identifier, and each keeps list order under that key.
			// E.g. two entries with identifier X give dict X → [first, second].
			for (CBNamedElement member : members) {
				ArrayList<CBNamedElement> entries = dict.get(member.identifier);
				if (entries == null) {
					entries = new ArrayList<CBNamedElement>();
				}
				entries.add(member);
				dict.put(member.identifier, entries);
			}
		}

		return members;
	}

	public CBNamedElement findFirst(String id) {
		CBNamedElement result = null;
		ArrayList<CBNamedElement> mems = getMembersByIdentifier(id);
		if (mems != null) {
			// Returns the earliest member with that identifier, or null when there is none.
			result = mems.get(0);
		}
		return result;
	}

	public ArrayList<CBNamedElement> getMembersByIdentifier(String id) {
		ArrayList<CBNamedElement> result = null;
		MapLocator loc = new MapLocator();
		String pkgLocation = loc.getPackageUrl();
		// The package URL, compared ignoring case, resolves to the shared system tags the first
		// time it is requested, and the result is cached in dict. dict must already exist, so
		// getMembers has to run before this.
		if (id.equalsIgnoreCase(pkgLocation) && dict.get(id) == null) {
			result = new ArrayList<CBNamedElement>();
			result.add(AppEnvironment.DATA.getSystemTags());
			dict.put(id, result);
		}
		result = dict.get(id);
		return result;
	}
	
	public List<Map<String, ListItem>> getListItems(){
		List<Map<String, ListItem>> result = new ArrayList<Map<String, ListItem>>();
		
		if (tags != null) {
			for (CBELTag tag : tags) {
				HashMap<String, ListItem> map = new HashMap<String, ListItem>();
				// LIST_ELEMENT holds every entry; the second key tells tags from maps.
				map.put("LIST_ELEMENT", tag);
				map.put("LIST_TAG_DATA", tag);
				result.add(map);
			}
		}
		if (maps != null) {
			for (CBELMap mapData : maps) {
				HashMap<String, ListItem> map = new HashMap<String, ListItem>();
				map.put("LIST_ELEMENT", mapData);
				map.put("LIST_MAP_DATA", mapData);
				result.add(map);
			}
		}
		return result;
	}
}
