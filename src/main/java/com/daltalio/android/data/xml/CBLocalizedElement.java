/*
 * Base for XML elements with an optional lang attribute; an absent one reads, and is stored, as
 * en.
 */
package com.daltalio.android.data.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class CBLocalizedElement implements Serializable {
	@Attribute(required = false)
	protected String lang = null;

	public String getLang() {
		if (lang == null)
			lang = "en";
		return lang;
	}
}
