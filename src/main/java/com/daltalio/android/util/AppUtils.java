package com.daltalio.android.util;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.daltalio.android.data.AppEnvironment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {
	
	public static int dpToPx(int dp) {
	    // The result is truncated toward zero, so at density 1.5 a value of 3 dp gives 4 px, not
	    // 5.
	    return (int) (dp * AppEnvironment.DATA.getContext().getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Blend two bitmaps
	 * 
	 * @param source
	 * @param mask
	 * @param replaceColor
	 * @return
	 */
	public static Bitmap blendBitmaps(Bitmap source, Bitmap mask, int replaceColor) {
		return blendBitmaps(source, mask, replaceColor, false);
	}

	/**
	 * Blend two bitmaps
	 * 
	 * @param source
	 * @param mask
	 * @param replaceColor
	 * @param maskAlpha
	 * @return
	 */
	public static Bitmap blendBitmaps(Bitmap source, Bitmap mask, int replaceColor, boolean maskAlpha) {
		if (source == null || mask == null) {
			return null;
		}
		else {
			int w = source.getWidth(), h = source.getHeight();
			// Both bitmaps must have the same size; otherwise the method returns null rather than
			// blending.
			if (w != mask.getWidth() || h != mask.getHeight()) {
				return null;
			}

			int[] source_pixels = new int[w*h];
			int[] mask_pixels = new int[w*h];
			int[] blended_pixels = new int[w*h];
			
			source.getPixels(source_pixels, 0, w, 0, 0, w, h);
			mask.getPixels(mask_pixels, 0, w, 0, 0, w, h);

			int pixel = 0;
			for (int a=0; a<w*h; a++) {
				if (maskAlpha) {
					// With maskAlpha, pixels of the replace colour show the source and all others
					// keep the mask. Without it, replace-colour pixels become transparent and the
					// rest show the source.
					pixel = mask_pixels[a]==replaceColor? source_pixels[a]:mask_pixels[a];
				}
				else {
					pixel = mask_pixels[a]==replaceColor? Color.TRANSPARENT:source_pixels[a];
				}
				
				blended_pixels[a] = pixel;
			}
			
			return Bitmap.createBitmap(blended_pixels, w, h, Bitmap.Config.ARGB_8888 );
		}
	}
	
	/**
	 * Extract the first path segment following the scheme
	 * 
	 * @param command
	 * @param scheme
	 * @return
	 */
	public static String extractSegment(String command, String scheme) {
		int index = 0;
        if (scheme != null) {
        	index = command.indexOf(scheme);
			// It assumes the scheme occurs in the command; if it does not, indexOf returns -1 and
			// the substring starts at the scheme's length minus one.
			index = index + scheme.length();
			command = command.substring(index);
		}
        
        // Strip query string
        index = command.lastIndexOf("?");
        if (index >= 0) {
        	command = command.substring(0, index);
        }
        index = command.indexOf("/");
        if (index >= 0) {
        	command = command.substring(0, index);
        }
        return command;
	}
	
	/**
	 * Concats an array of strings intro single strong. 
	 * 
	 * @param array			Array to concatenate.
	 * @return String		A catenated string. 
	 */
	public static final String joinStrings(String[] array) {
		StringBuffer buffer = new StringBuffer();
		for (String item:array) {
			buffer.append(item);
			buffer.append(",");
		}
		String joined = "";
		if (buffer.length() > 0) {
			// The trailing comma is dropped; an empty array gives "".
			joined = buffer.substring(0, buffer.length() - 1);
		}
		return joined;
	}
	
	/**
	 * Parse the query string part of the store uri.
	 * 
	 * @return
	 */
	public static Map<String, String> parseQueryParams(String uri){

		// Find the start of the query string.
		int index = uri.lastIndexOf("?");
		if (index < 0) {

			// No query string.
			return null;
		}

		// Extract the query string.
		String queryString = uri.substring(index+1);

		String[] queryItems = queryString.split("&");
		Map<String, String> queryMap = new HashMap<String, String>();
		String[] keyValue;
		for (String item:queryItems){
			keyValue = item.split("=");
			// An item without a value, such as "a" or "a=", maps to an empty string. Values are not
			// URL-decoded, and a repeated key keeps its last value.
			queryMap.put(keyValue[0], (keyValue.length > 1) ? keyValue[1] : "");
		}
		return queryMap;
	}
	
	/**
	 * Delete all files, directories and sub-directories. 
	 * 
	 * @param file the file or directory to remove
	 */
	public static void deleteRecursively(File file) {

		if (file == null || !file.exists()) {
			return;
		}
		else if (file.isFile()){
			if (file.delete()) {
				return;
			}
		}
		else {
			// listFiles can return null for an unreadable directory, which throws here.
			for (File nested:file.listFiles()) {
				deleteRecursively(nested);
			}

			if (file.delete()) {
				return;
			}
		}
		// Reached only when the delete failed; the file is marked for deletion when the VM exits.
		file.deleteOnExit();
	}	
	
	/**
	 * Detect if current screen size is smaller than large. 
	 * 
	 * @return
	 */
	public static boolean isSmallScreen() {
		int layout = AppEnvironment.DATA.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return layout < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}		
	
	/**
	 * Get file name without path and query string
	 * 
	 * @param name long file name
	 * @return short file name
	 */
	public static String getFileName(String name) {
		
		String output = name;

		// Strip query string
		int index = output.lastIndexOf("?");
		if (index >= 0) {
			output = output.substring(0, index);
		}
		index = output.lastIndexOf("/");
		if (index >= 0) {
			// The index is advanced past the slash, so "a/b.mp3?x=1" gives "b.mp3".
			output = output.substring(++index);
		}
		return output;
	}	
	
	/**
	 * Copy an asset or a file to a file path.
	 * 
	 * @param fromFile
	 * @param toFile
	 */
	public static boolean copyFile(String fromFile, String toFile) {

		boolean success = true;

		InputStream inputStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		BufferedOutputStream outStream = null;

		File outFile = new File(toFile); 
		try {

			// Copy source from asset
			if (isRelativePath(fromFile)) {
				inputStream = AppEnvironment.DATA.getContext().getAssets().open(fromFile);
			}

			// Copy source from external
			else {
				inChannel = new FileInputStream(fromFile).getChannel();
			}

			// Write target to file
			if (inChannel != null) {
				outChannel = new FileOutputStream(outFile).getChannel();
			}

			// Write target to stream
			else {
				outStream = new BufferedOutputStream(new FileOutputStream(outFile));
			}

			// Copy file write source to target
			if (outChannel != null && inChannel != null) {
				// A single transferTo call may copy fewer bytes than requested, and the result is
				// not checked.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			else if (outStream != null && inputStream != null) {
				int len;
				byte[] buffer = new byte[4096];
				while ((len = inputStream.read(buffer, 0, buffer.length)) > 0) {
					outStream.write(buffer, 0, len);
				}
				outStream.flush();
			}

		} 
		catch (IOException e) {
			Log.v("error", "IOException : " + e.getLocalizedMessage());        	
			success = false;
		} 
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
				}
			}        	
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
				}
			}        	
		}

		// Make video files readable
		if (success) {
			if (toFile.endsWith(".mp4")) {
				// Readable by everyone, so other processes can open the copied video.
				outFile.setReadable(true, false);
			}
		}
		
		return success;
	}

	/**
	 * Read a localized asset, falling back to English.
	 * 
	 * @param name file name
	 * @param lang ISO language abbreviation
	 * @return
	 */
	public static String localizeAssetPath(String name, String lang) {
		if (assetExists(lang + "/" + name)) {
			name = lang + "/" + name;
		}
		else if (assetExists("en/" + name)) {
			name = "en/" + name;
		}
		// When neither localized copy exists, the bare name is read, which gives "" if it is also
		// missing.
		return readAssetText(name);
	}
	
	/**
	 * Detect if a file is a supported video file.
	 * 
	 * @param name string to be test
	 * @return true when video file, otherwise false
	 */
	public static boolean isVideoFile(String name) {
		String shortName = getFileName(name);
		// The extension must appear after the first character, so a name such as ".mp4" alone is
		// not treated as video.
		return (shortName.indexOf(".mp4")>0
				|| shortName.indexOf(".mpg")>0
				|| shortName.indexOf(".m4v")>0);
	}
	
	/**
	 * Parse the query string part of the uri returning a map of key/value pairs that can have more than one values.
	 * @param query uri string
	 * @return mapped query parameters 
	 */
	public static Map<String, ArrayList<String>> parseMultiMap(String query){
	   String[] queryItems = query.split("&");
	   // Returns null, not an empty map, when no item has both a key and a value; extra "=" parts
	   // after the second are ignored.
	   HashMap<String, ArrayList<String>> queryMap = null;
	   String[] keyValue;
	   for (String item:queryItems){
		   keyValue = item.split("=");

		   // Add key value
		   if (keyValue.length >= 2) {
			   if (queryMap == null) {
				   queryMap = new HashMap<String, ArrayList<String>>();
			   }
			   
			   // Decode strings
			   String key = URLDecoder.decode(keyValue[0]);
			   String value = URLDecoder.decode(keyValue[1]);
			   ArrayList<String> values = queryMap.get(key);
			   if (values == null) {
				   values = new ArrayList<String>();
				   queryMap.put(key, values);
			   }
			   values.add(value);
		   }
	   }
	   return queryMap;
	}
	
	/**
	 * Detect if asset doesn't exist.
	 * 
	 * @param assetPath asset path
	 * @return true when file is missing, otherwise false
	 */
	public static boolean isMissingAsset(String assetPath) {
		return !assetExists(assetPath);
	}
	
	/**
	 * Detect if asset exists.
	 * 
	 * @param assetPath asset path
	 * @return true when file exists, otherwise false 
	 */
	public static boolean assetExists(String assetPath) {
		AssetManager manager = AppEnvironment.DATA.getContext().getAssets();
		boolean exists = false;
	    try {
	        // Only whether open succeeds matters; the stream is closed at once.
	        manager.open(assetPath).close();
	        exists = true;
	    } 
	    catch(IOException e) {
	    }
	    return exists;
	}	
	
	/**
	 * Determine if application content is an asset path.
	 * 
	 * @param value Application content value
	 * @return true when file is an asset, otherwise false
	 */
	public static boolean isRelativePath(String value) {
		return value.indexOf("/") != 0;
	}	
	
	/**
	 * Read file into a string
	 */
	public static String readFileText(String filePath) {
		String content = "";

		// Read file as a text string
		try (InputStream inputStream = new FileInputStream(new File(filePath))) {
			// available() is used as the full size, which assumes the whole content is reported at
			// once; a single read also may not fill the buffer.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			content = new String(buffer);
		} catch (IOException e) {
			Log.v("error", "Error reading from asset file. " + e.getLocalizedMessage());
		}
		return content;
	}	
	
	/**
	 * Read a file in assets directory as string
	 * 
	 * @param assetPath asset path
	 * @return String containing read text characters
	 */
	public static String readAssetText(String assetPath) {
		String content = "";
		
		// Read file as a text string
		try (InputStream inputStream = AppEnvironment.DATA.getContext().getAssets().open(assetPath)) {
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			content = new String(buffer);
		} catch (IOException e) {
			Log.v("error", "Error reading from asset file. " + e.getLocalizedMessage());
		}
		return content;
	}		
}
