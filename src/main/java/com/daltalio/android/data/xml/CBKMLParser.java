/*
 * Imports bundled map content: importData compares the epoch of the bundled tag list with a
 * Java-serialized copy saved by the last import, and only when the bundled one is newer unpacks
 * the content and copies it into the app's data directory through processPath. processPath walks
 * asset or file-system paths recursively, expands kmz/imz archives through the cache directory,
 * lets kml/iml files fill in titles of matching tag-list members, and copies everything else.
 * Progress and the final result are posted as Messages to the app handler.
 */
package com.daltalio.android.data.xml;

import android.content.res.AssetManager;
import android.os.Message;
import android.util.Log;

import com.daltalio.android.R;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CBKMLParser {
	/**
	 * Number of paths processPath has visited, including directories and unpacked archives.
	 */
	public int didFiles;
	/**
	 * Number of paths discovered: raised to 1 on the first visit, then grown by each directory's
	 * entry count and by one per unpacked archive.
	 */
	public int allFiles;
	
	/**
	 * A relative srcpath is read from the APK assets, an absolute one from the file system;
	 * baseuri is the content URI of srcpath, used to match kml files to members of st. The
	 * extension is the text after the first dot of the last segment, so city.kmz gives kmz but
	 * city.v2.kmz gives v2.kmz and is copied as a plain file.
	 */
	private void processPath( String srcpath, String dstpath, URI baseuri, CBMLSystemtags st ) {
		AssetManager am = AppEnvironment.DATA.getContext().getAssets();
		boolean isAssets = AppUtils.isRelativePath(srcpath);
		didFiles++;
		if (allFiles == 0)
			allFiles++;
		// For assets the directory test is AppUtils.isMissingAsset; for files it is
		// File.isDirectory.
		boolean isDir = ((isAssets) ? AppUtils.isMissingAsset(srcpath) : new File(srcpath).isDirectory());
		boolean isMapImage = srcpath.equals("MapImage");
		int fp = srcpath.lastIndexOf("/");
		String ext = "";
		String fn = (fp >= 0) ? srcpath.substring(fp) : srcpath;
		fp = fn.indexOf(".");
		if (fp >= 0)
			ext = fn.substring(fp + 1);

		if (isDir) {
			// do directory extraction.
			// list directory entries recursively.
			String[] entries = new String[0];
			if (! (baseuri.toString().substring(baseuri.toString().length() - 1).equals("/")) )
				baseuri = URI.create(baseuri.toString() + "/");
			// Runs exactly once; if listing throws, entries stays empty and only the destination
			// directory is created.
			do {
				try {
					if (isAssets)
						entries = am.list(srcpath);
					else
						entries = new File(srcpath).list();
				} catch (IOException e) {
					Log.e("error","IOException:" + e.getLocalizedMessage());
				}
	
				File d = new File(dstpath);
				if (!d.exists()) {
					d.mkdirs();
					// Makes the new directory executable for all users, not only the owner.
					d.setExecutable(true, false);
				}
				allFiles += entries.length;
				for (String entry : entries) {
					processPath(srcpath + "/" + entry, dstpath + "/" + entry, baseuri.resolve(entry), st );
				}
			} while(false);
		}
		else if (ext.equalsIgnoreCase("kmz") || ext.equalsIgnoreCase("imz")) {
			boolean result = false;
			final int BUFFER = 4096;
			// extract the zip file to the cache directory first.
			String dataPath = AppEnvironment.DATA.getContext().getCacheDir().getPath();
			// The archive name without its extension becomes the cache folder: content/city.kmz
			// gives /city.kmz, then city, so it unpacks under cacheDir/city; an older copy of that
			// folder is removed first.
			String unpackPath = srcpath.substring(srcpath.lastIndexOf("/"));
			unpackPath = unpackPath.substring(1, unpackPath.indexOf("."));
			String newpath = dataPath + "/" + unpackPath;
			File uf = new File(newpath);
			if (uf.exists())
				AppUtils.deleteRecursively(uf);
			try (InputStream in = isAssets ? am.open(srcpath) : new FileInputStream(srcpath);
					ZipInputStream zin = new ZipInputStream(in)) {
				BufferedOutputStream dest = null;
				Pattern pattern = Pattern.compile("^" + unpackPath + "/");
				ZipEntry entry;
				while( (entry = zin.getNextEntry()) != null) {
					String ze = entry.getName().replace('\\', File.separatorChar);
					Matcher matcher = pattern.matcher(ze);
					// Entries not already under city/ get that prefix, so doc.kml is written to
					// city/doc.kml while city/img/a.png stays as is; every entry lands inside the
					// one cache folder.
					if (!matcher.find())
						ze = unpackPath + "/" + ze;
					File fw = new File(dataPath, ze);
					if (entry.isDirectory()){
						fw.mkdirs();
					}
					else {
						int count;
						fw.getParentFile().mkdirs();
						FileOutputStream fo = new FileOutputStream(fw);
						dest = new BufferedOutputStream(fo);						
						byte data[] = new byte[BUFFER];
						while((count = zin.read(data,0,BUFFER)) > 0) {
							dest.write(data,0,count);
						}
						dest.flush();
						dest.close();
						zin.closeEntry();
					}
				}
				result = true;
				} catch (IOException e) {
					Log.e("error","IOException:" + e.getLocalizedMessage());
				}
			// Only after a complete unpack: the cache folder is walked as a directory and its
			// contents go into the parent of dstpath, so the files of city.kmz end up beside where
			// city.kmz itself would have been copied, under the base URI of the archive's folder.
			// The cache folder is deleted afterwards.
			if (result) {
				allFiles++;
				processPath(newpath, dstpath.substring(0, dstpath.lastIndexOf("/")), baseuri.resolve("./"), st );
				AppUtils.deleteRecursively(uf);
			}
		}
		else if (ext.equalsIgnoreCase("kml") || ext.equalsIgnoreCase("iml")) {
			// if kml file, parse to fetch titles.
			ArrayList<CBNamedElement> s = st.getMembersByIdentifier(baseuri.toString());
			if (s != null)
			{
				for (CBNamedElement v : s)
					v.importTitles(srcpath);
			}
			AppUtils.copyFile(srcpath, dstpath);
		}
		else if (isMapImage) {
			// do nothing.
		}
		else
			AppUtils.copyFile(srcpath, dstpath);					
	}

	/**
	 * Reads the cached package from getPath() and the bundled system tags from assets, and
	 * unpacks and copies content only when the bundled epoch is newer. Otherwise the cached
	 * package stays in use. The final message goes to the handler in every case.
	 */
	public void importData( MapLocator mapLocator ) {
		CBMLSystemtags _package = null;
		boolean contentUpdated = false;
		String contentPath = mapLocator.getSystemTagsPath();
		mapLocator.getBaseUrl(false);
		// Stays 1 when no cached package exists or it cannot be read, so any bundled epoch above 1
		// starts an import.
		int oldEpoch = 1;
		
		Message msg = new Message();
		msg.obj =  AppEnvironment.DATA.getContext().getString(R.string._progress_message_reading_data_);
		msg.what = 1;
		AppEnvironment.DATA.getHandler().sendMessage(msg);
		
		try {
			if ((new File(mapLocator.getPath())).exists()) {
				try (FileInputStream fis = new FileInputStream(mapLocator.getPath())) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					_package = (CBMLSystemtags) ois.readObject();
					ois.close();
				}
			}
		} catch (Exception e) {
			Log.e("error","error:" + e.getMessage());
		}
		if (_package != null)
			oldEpoch = _package.getEpoch();
		// Kept aside for reuse when the bundled content is not newer.
		CBMLSystemtags cachedPackage = _package;
		_package = null;
		Serializer s = new Persister();
		try {
			InputStream is = AppEnvironment.DATA.getContext().getAssets().open(contentPath);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine drops line breaks, so the XML is parsed as one joined line.
			while ((line = br.readLine() ) != null) {
				sb.append(line);
			}
			br.close();
			is.close();
			_package = s.read(CBMLSystemtags.class, sb.toString() );
			_package.identifier = mapLocator.getBaseUrl(false);
		} catch (Exception e) {
			Log.e("error","error:" + e.getMessage());
		}
		if (_package == null) {
			Log.e("error","error!! _package is null.");
			msg = new Message();
			msg.obj = AppEnvironment.DATA.getContext().getString(R.string._progress_message_error_parsing_data_);
			msg.what = -1;
		}
		else {
			int localEpoch = _package.getEpoch();
			// getEpoch returns an int, so this only matches an epoch of exactly Integer.MAX_VALUE;
			// that case neither imports nor installs the cached package.
			if (localEpoch >= Integer.MAX_VALUE) {
				Log.e("error","error!! overflowing updatime.");
				msg = new Message();
				msg.obj = AppEnvironment.DATA.getContext().getString(R.string._progress_message_error_overflowing_epochtime_);
			}
			else {
				// Example: cached epoch 5 and bundled 7 starts an import; an equal or lower
				// bundled epoch keeps the cached package.
				if (oldEpoch < localEpoch)
					contentUpdated = true;
				else
					AppEnvironment.DATA.setSystemTags(cachedPackage);
				// On this path the final message has what -1 and no text.
				msg = new Message();
			}
			msg.what = -1;
		}

		if (contentUpdated) {
			Message progress = new Message();
			progress.obj = AppEnvironment.DATA.getContext().getString(R.string._progress_message_error_unpacking_data_);
			AppEnvironment.DATA.getHandler().sendMessage(progress);
			// extract compiledcontent.zip to a local cache directory
			final int BUFFER = 4096;
			String dataPath = AppEnvironment.DATA.getContext().getCacheDir().getPath();
			String unpackPath = null;
			// When compiledcontent.zip is bundled it is unpacked to cacheDir/compiledcontent and
			// its default subfolder becomes the import source; otherwise the content asset folder
			// is copied directly.
			if (AppUtils.assetExists("compiledcontent.zip")) {
				String newfn = "compiledcontent.zip";
				unpackPath = dataPath + "/" + newfn.substring(0, newfn.lastIndexOf("."));
				try (InputStream in = AppEnvironment.DATA.getContext().getAssets().open(newfn);
						ZipInputStream zin = new ZipInputStream(in)) {
					BufferedOutputStream dest = null;
					ZipEntry entry;
					while((entry = zin.getNextEntry()) != null){
						String ze = entry.getName().replace('\\', File.separatorChar);
						File fw = new File(unpackPath, ze);
						if (entry.isDirectory()){
							fw.mkdirs();
						}
						else {
							int count;
							FileOutputStream fo = new FileOutputStream(fw);
							dest = new BufferedOutputStream(fo);						
							byte data[] = new byte[BUFFER];
							while((count = zin.read(data,0,BUFFER)) > 0) {
								dest.write(data,0,count);
							}
							dest.flush();
							dest.close();
							zin.closeEntry();
						}
					}
				} catch (IOException e) {
					Log.e("error","IOException:" + e.getLocalizedMessage());
					// A partial unpack is neither copied nor saved, so the next start unpacks again.
					msg.obj = AppEnvironment.DATA.getContext().getString(R.string._progress_message_error_parsing_data_);
					AppEnvironment.DATA.getHandler().sendMessage(msg);
					return;
				}
				unpackPath += "/default";
			}
			progress = new Message();
			progress.obj = AppEnvironment.DATA.getContext().getString(R.string._progress_message_error_copying_to_asset_);
			AppEnvironment.DATA.getHandler().sendMessage(progress);

			// Called on the same package whose members processPath looks up by identifier for each
			// kml file.
			_package.getMembers();
			processPath((unpackPath == null) ? "content":unpackPath, AppEnvironment.DATA.getDataPath(), URI.create("http://content.maps.example"), _package );
			// Saved with its new epoch so the next start compares against it; a failed save is
			// only logged.
			try {
				FileOutputStream fos = new FileOutputStream( mapLocator.getPath() );
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(_package);
				oos.close();
			} catch (Exception e) {
				Log.e("error","error:" + e.getMessage());
			}
			AppEnvironment.DATA.setSystemTags(_package);
		}
		AppEnvironment.DATA.getHandler().sendMessage(msg);
	}
}
