/*
 * Simple XML binding for a localized help element that holds any number of inline delete and
 * replace entries. Each entry names its target through a for attribute, and replace entries also
 * carry the replacement help text. Both lists are optional in the XML.
 */
package com.daltalio.android.data.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false, name = "customCSS")
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELCustomHelp extends CBLocalizedElement {

	@ElementList(inline = true, required = false, entry = "delete")
	private List<CBELDelete> dels;

    @ElementList(inline = true, required = false, entry = "replace")
	private List<CBELReplace> reps;

	/**
	 * An absent list comes back as a new empty list. It is stored, so later calls return the same
	 * instance and callers never see null.
	 */
	public List<CBELDelete> getDeletes() {
		if (dels==null) {
			dels = new ArrayList<CBELDelete>(0);
		}
		return dels;
	}

	public List<CBELReplace> getReplaces() {
		if (reps==null) {
			reps = new ArrayList<CBELReplace>(0);
		}
		return reps;
	}

	/**
	 * Static nested classes, so that Simple XML can construct each entry on its own.
	 */
	@Root(strict=false, name = "delete")
	@Namespace(reference = "http://illustmap.org/ns/2.0")
	public static class CBELDelete implements Serializable {
		
		@Attribute(name = "for")
		private String target;

		public String getTarget() {
			return target;
		}

	}
	
	@Root(strict=false, name = "replace")
	@Namespace(reference = "http://illustmap.org/ns/2.0")
	public static class CBELReplace implements Serializable {
		
		@Attribute(name = "for")
		private String target;

		@Text
		private String help;

		public String getTarget() {
			return target;
		}

		public String getHelp() {
			return help;
		}
		
	}
}
