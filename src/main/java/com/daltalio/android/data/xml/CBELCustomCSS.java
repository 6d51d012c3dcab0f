/*
 * Simple XML binding for a customCSS element. Its for attribute names the target, and its text,
 * read as character data, holds the CSS.
 */
package com.daltalio.android.data.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false, name = "customCSS")
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELCustomCSS implements Serializable{

	@Attribute(name = "for")
	private String target;
	
	@Text(data = true)
	private String css;
	
	public String getTarget() {
		return target;
	}

	public String getCss() {
		return css;
	}
}
