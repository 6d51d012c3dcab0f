package com.daltalio.android.util;

import android.content.Context;

import com.daltalio.android.TextSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class to load assets as text.
 * 
 */
public class AssetReader {

	private TextSource context;

	/**
	 * Constructor with asset context.
	 * 
	 * @param context asset context
	 */
	public AssetReader (TextSource context) {
		this.context = context;
	}

	/**
	 * Open an asset stream.
	 * 
	 * @param url asset resource path
	 * @return resource stream
	 * @throws IOException error
	 */
	private InputStream openAsset(String url) throws IOException {
		// The TextSource must also be a Context, or this cast throws ClassCastException.
		return ((Context)context).getResources().getAssets().open(url);
	}
	
	private String readStream(InputStream stream) {
		BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer buff = new StringBuffer();
		try {		
			String line = buffReader.readLine();
			while(line!= null) {
				buff.append(line);
				buff.append("\n");
				line = buffReader.readLine();
			}
		} catch (IOException ioErr) {
			// Read and close failures are wrapped as unchecked exceptions, so callers get no
			// partial text.
			throw new RuntimeException(ioErr);
		}
		finally {
			try {
				buffReader.close();
				stream.close();
			} catch (IOException clsErr) {
				throw new RuntimeException(clsErr);
			}
		}
		return buff.toString();		
	}
	
	/**
	 * Concats an array of strings intro single strong. 
	 * 
	 * @param array			Array to concatenate.
	 * @return String		A catenated string. 
	 */
	public static final String joinNames(String[] array) {
		StringBuffer buffer = new StringBuffer();
		for (String item:array) {
			buffer.append(item);
			buffer.append(",");
		}
		String joined = "";
		if (buffer.length() > 0) {
			joined = buffer.substring(0, buffer.length() - 1);
		}
		return joined;
	}
	
	/**
	 * Open a localized asset stream.
	 * 
	 * @param url asset resource path
	 * @return resource stream
	 * @throws RuntimeException when neither the locale nor the fallback asset can be opened
	 */
	private InputStream openLocalizedAsset(CharSequence url) {
		InputStream stream = null;
		String language = null;
		
		try {
			language = ((Context)context).getResources().getConfiguration().locale.getLanguage();
			stream = this.openAsset(language + "/" + url);
		} catch (IOException pageError) {
			try {
				// The fallback folder comes from getDefaultLanguage and is used only when the locale copy
				// cannot be opened.
				stream = this.openAsset(context.getDefaultLanguage() + "/" + url);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return stream;
	}
	
	/**
	 * Read locale text file as string. 
	 * 
	 * @param url file url path
	 * @return file loaded as a string 
	 */
	public String readLocalizedText(CharSequence url) {
		return readStream(openLocalizedAsset(url));
	}

	/**
	 * Test for locale assets available.
	 * 
	 * @param url asset path
	 * @return true when file exists, otherwise false
	 */
	public boolean hasLocalizedAsset(CharSequence url) {
		try {
			String language = ((Context)context).getResources().getConfiguration().locale.getLanguage();
			String[] files = ((Context)context).getResources().getAssets().list(language);
			for (String file : files) {
				// Only direct children of the language folder are compared; a url with subfolders
				// never matches.
				if (file.contentEquals(url)) {
					return true;
				}
			}
		} catch (IOException assetErr) {
			throw new RuntimeException(assetErr);
		}
		return false;
	}
}
