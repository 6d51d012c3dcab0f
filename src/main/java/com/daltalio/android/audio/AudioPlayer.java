package com.daltalio.android.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.daltalio.android.ContentOpener;
import com.daltalio.android.data.MapLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Plays audio files requested through "playAudio" and "stopAudio" URL commands.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

	/**
	 * Command names are matched against the first path segment after the opener's name, so
	 * "playAudio" must match exactly, query string excluded.
	 */
	final String playAction = "playAudio";
	final String stopAction = "stopAudio";
    
    // Audio player object
    MediaPlayer player = null;
    
    // File path
    String currentPath = null;
    
    /**
     * True while a prepareAsync is pending and false again once onPrepared runs; it keeps a second
     * play command from calling prepareAsync again before preparation finishes.
     */
    boolean autoPlay = false;

    /**
     * True once the current player has been prepared; it then has to be stopped before it can be
     * prepared again, whether it is playing, paused or completed.
     */
    boolean prepared = false;
    
    /**
     * Constructor.
     */
    public AudioPlayer() {
    }
   
    /**
     * Release any current player and create a new one.
     */
    private void resetPlayer() {
        // The old player is reset and released before a new one is made, so only one native
        // MediaPlayer is held at a time.
        if (this.player != null) {
            this.player.reset();
        	this.player.release();
        	this.player = null;
        }
        	
        this.player = new MediaPlayer();
        // A new player is not prepared and has no prepareAsync pending.
        this.autoPlay = false;
        this.prepared = false;
        // Every new player needs this listener, because playback starts only from onPrepared.
        this.player.setOnPreparedListener(this);
    }
   
    /**
     * Resets and releases the player.
     */
    public void releasePlayer() {
    	if (this.player != null) {
            // Clearing the path makes startPlayback, stopPlayback and pausePlayback no-ops until a
            // file is loaded again.
            this.currentPath = null;
    		this.player.reset();
    		this.player.release();
    		this.player = null;
    	}
    }
    
    /**
     * Player audio commands
     * 
     * @param urlOps
     * @return
     */
    public boolean handleAssetCommand(AssetManager assets, String urlOps) {
    	
    	boolean action = false;
        urlOps = urlOps.trim();
        
        // Check if audio command
        ContentOpener opener = com.daltalio.android.util.ActivityLoader.createUrlOpener();
		// The command must begin with the opener's name; a match anywhere else in the string is
		// not treated as an audio command.
		if (urlOps.indexOf(opener.getName()) == 0) {
			
			// Handle request
			String command = com.daltalio.android.util.AppUtils.extractSegment(urlOps, opener.getName());
			if (this.playAction.equals(command)) {
				
				Map<String, String> params = com.daltalio.android.util.AppUtils.parseQueryParams(urlOps);
				String file = null;
				if (params != null && params.get("file") != null) {
					file = params.get("file");
				}
				
				// Audio file not found
				if (file == null) {
					// A play command with no "file" parameter, or with no query string at all, is
					// not handled.
					return false;
				}
				
				// The same file is not reloaded, so playing it again reuses the prepared data
				// source.
				if (!file.equals(this.currentPath)) {
					loadAsset(assets, file);
				}
				
				// Play back only when file loaded
				if (!autoPlay) {
					startPlayback();
				}		
				// This is set even when startPlayback did nothing because no file was loaded, and
				// it stays true until onPrepared or the next loaded file clears it.
				autoPlay = true;
			}
			else if (this.stopAction.equals(command)) {
				stopPlayback();
			}
			
			// Any command under the opener's name counts as handled here, even one that is neither
			// play nor stop.
			action = true;
		}
    	return action;
    }
    
    /**
     * Play content commands
     * 
     * @param urlOps command string
     * @return
     */
    public boolean handleCommand(String urlOps) {
    	
    	boolean action = false;
    	
		// Determine if content opener
        urlOps = urlOps.trim();
        
        ContentOpener opener = com.daltalio.android.util.ActivityLoader.createUrlOpener();
		if (urlOps.indexOf(opener.getName()) == 0) {
			
			// Handle request
			String command = com.daltalio.android.util.AppUtils.extractSegment(urlOps, opener.getName());
			if (this.playAction.equals(command)) {
				
				Map<String, String> params = com.daltalio.android.util.AppUtils.parseQueryParams(urlOps);
				String file = null;
				if (params != null && params.get("file") != null) {
					file = params.get("file");
				}
				
				// Audio file not found
				if (file == null) {
					return false;
				}
				
				if (file.equals(this.currentPath)) {
					//play audio
				}
				else {
					// If loading fails, the command is still reported as handled but nothing is
					// played.
					if (!loadFile(file)) {
						return true;
					}
				}
				
				// Play back only when file loaded
				if (!autoPlay) {
					startPlayback();
				}		
				autoPlay = true;
				
				action = true;
			}
			else if (this.stopAction.equals(command)) {
				stopPlayback();
				// Unlike handleAssetCommand, only play and stop return true; other commands under
				// the opener's name return false.
				action = true;
			}
		}
    	 
    	return action;
    }
 
	
    /**
     * Stops any running playback and prepares the loaded file asynchronously;
     * playback starts once it is prepared.
     */
	public void startPlayback() {
    	
        if (this.currentPath !=null) {
        	// A prepared player is stopped first, since prepareAsync is only accepted after a stop
        	// or after a data source is set.
        	if (this.prepared) {
        		this.player.stop();
        	}
        	this.player.prepareAsync();
        }
    }
    
    /**
     * Load asset audio file into the player
     * 
     * @param assets
     * @param fileName
     */
    public void loadAsset(AssetManager assets, String fileName) {

    	// The path is recorded only once the data source is set, so after a failed load nothing is
    	// played and a repeat request for the same name loads it again.
    	this.currentPath = null;

    	try {
        	resetPlayer();
        	
        	// openFd works only for assets stored uncompressed in the package; offset and length
        	// pick the file out of the package.
        	AssetFileDescriptor descriptor = assets.openFd(fileName);
        	this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        	descriptor.close();
        	this.currentPath = fileName;
        } 
        catch(IllegalStateException e) {
        	Log.d("error", "IllegalStateException: " + e.getMessage());
        }
        catch(IOException e) {
        	Log.d("error", "IOException: " + e.getMessage());
        }
        catch(IllegalArgumentException e) {
        	Log.d("error", "IllegalArgumentException: " + e.getMessage());
        }
        catch(SecurityException e) {
        	Log.d("error", "SecurityException: " + e.getMessage());
        }
    }
    
	/**
	 * Load file into the player
	 * 
	 * @param fileName
	 * @return
	 */
	protected boolean loadFile(String fileName) {
		
		// Reset each time before using
        resetPlayer();
		
		MapLocator	locator = new MapLocator();
		locator.setUri(fileName);
        // The player is reset before the path is resolved, so a missing file leaves a fresh player
        // with no data source while currentPath holds the new path.
        this.currentPath = locator.getPath();
        
		// Load media into player
        FileInputStream fis = null;
        try {
        	fis = new FileInputStream(new File(this.currentPath));
        } 
        catch (FileNotFoundException e) {
        	Log.e("error", "NullPointerException :" + e.getLocalizedMessage());
        	
			return false;
        }
        
        boolean ret = true;
        try {
        	// Use file descriptor
        	this.player.setDataSource(fis.getFD());
        } 
        catch (IllegalArgumentException e) {
        	Log.e("error", "IllegalArgumentException :" + e.getLocalizedMessage());
        	ret = false;
        } 
        catch (IllegalStateException e) {
        	Log.e("error", "IllegalStateException :" + e.getLocalizedMessage());
        	ret = false;
        } 
        catch (IOException e) {
        	Log.e("error", "IOException :" + e.getLocalizedMessage());
        	ret = false;
        } 
        catch (Exception e) {
        	Log.e("error", "Exception :" + e.getLocalizedMessage());
        	ret = false;
        }
        finally {
        	try {
        		fis.close();
            }
        	catch (IOException e) {
			}
        }
        return ret;
	}
    
    /**
     * Stops playback.
     */
    public void stopPlayback() {
    	
    	if (this.currentPath != null && this.player.isPlaying()) {
			// Stop audio playback
			this.player.stop();
    	}
    }
    
    /**
     * Pauses playback.
     */
    public void pausePlayback() {
    	
    	if (this.currentPath != null && this.player.isPlaying()) {
			// Pause audio playback
			this.player.pause();
    	}
    }
 
	/*Callback to start playback immediately after it is loaded*/
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Clearing the flag here lets the next play command prepare again.
		autoPlay = false;
		prepared = true;
		// Playback always starts from the beginning, even for a file that was already loaded.
		player.seekTo(0);
		player.start();
	}
}
