/*
 * Simple XML binding for a localized customInfo element whose character-data text holds HTML,
 * returned as is by getHtml.
 */
package com.daltalio.android.data.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false, name = "customInfo")
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELCustomInfo extends CBLocalizedElement {

	@Text(data = true)
	private String html;

	public String getHtml() {
		return html;
	}
}
