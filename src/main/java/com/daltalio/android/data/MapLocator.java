/*
 * Converts a resource between three forms: an http URL on a remote host, a path inside the app's
 * private files, and a local cache path. setUrl and setUriInternal store an http URI and sort its
 * host into one of three kinds. setLocalUri and setUri strip a local prefix and rebuild the http
 * URL through applyPath. Resolving joins AppEnvironment's data URI with a host directory and the
 * URL path, so AppEnvironment.init must run before construction. Each instance keeps one current
 * URI, and every setter replaces it.
 */
package com.daltalio.android.data;

import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapLocator {

	/**
	 * These are the values for hostKind, set by setUriInternal and applyPath.
	 */
	public final int KIND_CS = 0;
	public final int KIND_OD = 1;
	public final int KIND_OTHER = 2;

	URI baseUri;
	URI rootUri;
	URI resolvedUri;
	HashMap<String,String> queryParams;
	URI uri;
	boolean systemTagsLoaded = false;
	boolean initialized = false;
	int hostKind;

	public MapLocator() {
		// initialized is false on every new instance, so this block always runs.
		if (initialized==false) {
			uri = null;
			resolvedUri = null;
			queryParams = null;
			baseUri = AppEnvironment.DATA.getDataUri();
			rootUri = URI.create("");
			systemTagsLoaded = false;
			initialized = true;
		}
	}

	public String getHostName() {
		String hostname;
		// Content-host URIs map to the local directory "default", the same name AppEnvironment
		// uses for its data URI. Other hosts use their own host name.
		if (hostKind == KIND_CS) {
			hostname = "default";
		} else {
			hostname = uri.getHost();
		}
		return hostname;
	}

	private void applyPath(String path) {
		// The bare name systemtags.xml stands for the package file rather than a host path.
		if (path.equals("systemtags.xml")) {
			this.loadSystemTags();
		} else {
			// Splits the path at its first slash. Group 1 is the host segment and group 2 is the
			// rest, starting with the slash; e.g. "default/a/b.kml" gives "default" and
			// "/a/b.kml". A path with no slash, or with nothing after it, does not match and
			// leaves the locator unchanged.
			Pattern p = Pattern.compile("^([^\\/]+)(\\/.+)$");
			Matcher matcher = p.matcher(path);
			if (matcher.find()) {
				String host = matcher.group(1);
				String subpath = matcher.group(2);
				// Both local names for the content host are turned back into its real host name
				// before the URL is rebuilt.
				if (host.equals("content") || host.equals("default")) {
					hostKind = KIND_CS;
					host = "content.maps.example";
				} else if (host.equals("extra.maps.example")) {
					hostKind = KIND_OD;
				} else {
					hostKind = KIND_OTHER;
				}
				// setUrl classifies the host again, so hostKind ends up taken from the rebuilt
				// URL.
				this.setUrl("http://" + host + subpath);
			}
		}
	}

	public void setLocalUri(URI uri) {
		String path = uri.toString();
		String start = "file://" + AppEnvironment.DATA.getContext().getFileStreamPath("").getAbsolutePath() + "/";
		if (path.startsWith(start)) {
			path = path.substring(start.length());
			this.applyPath(path);
		} else {
			start = "file:" + AppEnvironment.DATA.getContext().getFileStreamPath("").getAbsolutePath() + "/";
			if (path.startsWith(start)) {
				path = path.substring(start.length());
				this.applyPath(path);
			}
		}
	}

	public void setLocalUrl(String path){
		this.setLocalUri(URI.create(path));
	}

	public String getPath(){
		return this.resolveUri().getPath();
	}

	public URI resolveUri(){
		return baseUri.resolve(this.getHostName() + this.getRelativePath());
	}

	public String getUriString(){
		return this.resolveUri().toString();
	}

	public String getName(){
		return null;
	}

	public String getRelativePath() {
		// The raw path keeps percent-escapes, so resolveUri works on the encoded form.
		return uri.getRawPath();
	}

	public URI getUri(boolean secure){
		return URI.create(getUrlString(secure));
	}

	public String getBaseUrl(boolean secure){
		// Query and fragment are dropped; secure only switches the scheme to https.
		return "http" + (secure?"s":"") + "://" + uri.getHost() + uri.getRawPath();
	}

	public String getFullUrl(boolean secure){
		String urlStr;
		String fragment = uri.getRawFragment();
		urlStr =  getBaseUrl(secure);
		if(fragment != null) {
			urlStr = urlStr  + "#" + fragment;
		}
		return urlStr;
	}

	public String getFragment(){
		return uri.getFragment();
	}

	public String getUrlString(boolean secure){
		String urlStr;
		String query = uri.getRawQuery();
		String fragment = uri.getRawFragment();
		urlStr =  getBaseUrl(secure);
		if(query != null){
			urlStr = urlStr + "?" + query;
		}
		if(fragment != null) {
			urlStr = urlStr  + "#" + fragment;
		}

		return urlStr;
	}

	public void setUrl(String path) {
		this.setUriInternal(URI.create(path));
	}

	public void setUriInternal(URI uri) {
		systemTagsLoaded = false;
		this.uri = uri;
		// For the content host, system tags count as loaded when the full URL equals the package
		// file URL.
		if(uri.getHost() != null && uri.getHost().equals("content.maps.example")){
			hostKind = KIND_CS;
			if(this.getUrlString(false).equals(this.getPackageUrl())){
				systemTagsLoaded = true;
			}
		} else if(uri.getHost() != null && uri.getHost().equals("extra.maps.example")){
			hostKind = KIND_OD;
		} else {
			hostKind = KIND_OTHER;
		}
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	/**
	 * Builds the local cache path with a short directory per kind. E.g. a content-host URL with
	 * path /a.kml and query x=1 gives /cs/a.kml?x=1. Unlike the URL getters, this uses the decoded
	 * path, query and fragment.
	 */
	public String getLocalPath() {
		String result;
		if (hostKind == KIND_CS) {
			result = "/cs";
		} else if (hostKind == KIND_OD) {
			result = "/od";
		} else {
			result = "/"+uri.getHost();
		}
		result += uri.getPath();
		String query = uri.getQuery();
		if(query != null){
			result += "?" + query;
		}
		String fragment = uri.getFragment();
		if(fragment != null){
			result = result  + "#" + fragment;
		}

		return result;
	}

	public void setUri(String path) {
		this.setUriFromPath(URI.create(path));
	}

	/**
	 * Only the path is used, and its first segment must be the host, as applyPath expects.
	 */
	public void setUriFromPath(URI uri) {
		String path = uri.getPath();
		this.applyPath(path);
	}


	public void loadSystemTags() {
		// The flag set here is cleared by setUrl, which then sets it again because this URL equals
		// the package URL.
		systemTagsLoaded = true;
		this.setUrl(this.getPackageUrl());
	}
	
	public String getPackageUrl(){
	// Package name minus the "com.daltalio.android." prefix names the package file, e.g.
	// "com.daltalio.android.kyoto" gives ".../kyoto.pkg".
	return  "http://content.maps.example/" + AppEnvironment.DATA.getPackageName().replace("com.daltalio.android.", "") + ".pkg" ;
	}

	public URI getSystemTagsUri() {
		return rootUri.resolve("./systemtags.xml");
	}

	public String getSystemTagsPath() {
		return this.getSystemTagsUri().getPath();
	}

}
