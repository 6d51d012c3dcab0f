/*
 * Holds app-wide state in a single enum constant: the Android context, its configuration, the
 * package name, a file URI for app data, parsed system tags and a UI handler. init copies values
 * from a context only into fields that are still null, so the first call wins and later calls
 * change nothing. The language and package-name getters fall back to the stored context, so init
 * must run before them.
 */
package com.daltalio.android.data;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.daltalio.android.data.xml.CBMLSystemtags;

import java.net.URI;

public enum AppEnvironment {
	DATA;

	private Configuration configuration = null;
	private String packageName = null;
	private Context context = null;
	private CBMLSystemtags systemTags = null;
	private URI dataUri = null;
	private Handler handler = null;

	/**
	 * Caches the configuration on first use; the language comes from its locale, e.g. "en".
	 */
	public synchronized String getLanguage() {
		if (configuration == null) {
			configuration=getContext().getResources().getConfiguration();
		}
		return configuration.locale.getLanguage();
	}
	
	public void init(final Context context){
		if (configuration == null) {
			configuration = context.getResources().getConfiguration();
		}
		if (packageName == null) {
			packageName = context.getPackageName();
		}
		if (dataUri == null) {
			dataUri = URI.create("file://" + context.getFileStreamPath("default").getAbsolutePath());
		}
		if (this.context == null) {
			this.context = context;
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSystemTags(CBMLSystemtags systemTags) {
		this.systemTags = systemTags;
	}

	public synchronized String getPackageName(){
		if (packageName == null) {
			packageName = getContext().getPackageName();
		}
		return packageName;
	}

	public synchronized Context getContext() {
		return context;
	}

	public synchronized String getDataPath() {
		return dataUri.getPath();
	}

	public synchronized URI getDataUri() {
		return dataUri;
	}
	
	public synchronized CBMLSystemtags getSystemTags() {
		return systemTags;
	}

	public Handler getHandler() {
		return handler;
	}
	
	public void clearHandler() {
		this.handler = null;
	}
}
