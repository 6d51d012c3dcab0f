package com.daltalio.android;

/**
 * Implementations supply the default language through getDefaultLanguage; the interface imposes no
 * null rule.
 */
public interface TextSource {
	public String getDefaultLanguage();
}
