/*
 * Simple XML binding for a meta element with one key/value pair as attributes. Both attributes are
 * required, by the annotation default.
 */
package com.daltalio.android.data.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "meta")
@Namespace(reference = "http://illustmap.org/ns/2.0")
public class CBELMeta  implements Serializable{

	@Attribute(name = "key")
	private String key;
	
	@Attribute(name = "value")
	private String value;
	
	public String getKey() {
		return key;
	}


	public String getValue() {
		return value;
	}
	
}
