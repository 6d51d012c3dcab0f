package com.daltalio.android;

/**
 * Implementations supply text through getText2; the interface imposes no null rule.
 */
public interface TextSource {
	public String getText2();
}
