/*
 * Localized title element. Its text is the title, and setTitle fills both the title and the
 * inherited language, as importTitles does for KML titles.
 */
package com.daltalio.android.data.xml;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELName extends CBLocalizedElement {

	@Text
	protected String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title, String lang) {
		this.title = title;
		this.lang = lang;
	}

}
