package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach a request that is already
 * running. The status is mirrored into shared preferences so the static checks can read it from
 * other components.
 */
public class Audio117121_PlaylistManager extends IntentService {

	// This volatile variable can be safely read and written by multiple threads
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	// Set once a cancel request has been received
	private volatile boolean cancelled;
	
	private volatile PlaylistFile fileStore;
	private volatile PlaylistBuilder expander;
	
	// The playlist currently loaded in memory
	private static Playlist currentPlaylist = null;
	
	/**
	 * Constructor
	 */
	public Audio117121_PlaylistManager() {
		
		super("Audio117121_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// While a save is running, its file job is left to finish; only a load is cut short.
		if (status != PlaylistState.SAVING) {
			
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				
				// Task will be cancelled as soon as possible
				fileStore.state = JobState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Task will be cancelled as soon as possible
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Gets the Playlist currently loaded in memory
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Checks whether loading or expanding is currently in progress
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistState status = readStatus(contextWrapper);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}
	
	/**
	 * Checks whether expanding is currently in progress
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return readStatus(contextWrapper) == PlaylistState.EXPANDING;
	}
	
	/**
	 * Checks whether saving or expanding is currently in progress
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistState status = readStatus(contextWrapper);
		// EXPANDING also counts as saving because an expand may end with a save.
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}
	
	/**
	 * Reads the current status of this service from the shared preferences
	 * @param contextWrapper
	 */
	static PlaylistState readStatus(ContextWrapper contextWrapper) {
		
		PlaylistState retStatus = PlaylistState.UNKNOWN;
		
		// Get the preferences storage
        SharedPreferences prefs = 
        	contextWrapper.getSharedPreferences("com.SolsaZa.Ilissa.Audio117121.PlaylistManager", MODE_PRIVATE);
        
        // Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistState constant.
        if (prefs != null) {
        	// Retrieve the current service state
        	if (prefs.contains("STATUS")) {
        		// Retrieve the name of the last status set
            	String name = 
            		prefs.getString("STATUS", PlaylistState.UNKNOWN.name());
            	// Convert name to enum constant
            	
            	retStatus = PlaylistState.valueOf(name);
        	}
        }
        
		return retStatus;
	}
	
	/**
	 * Sets the specified playlist as the current playlist
	 * @param current
	 */
	static void setCurrentPlaylist(Playlist current) {
		
		currentPlaylist = current;
	}
	
	/**
	 * Loads a playlist from the specified file
	 * @param filename The name of the file to load
	 * @param maxAgeMillisecs The maximum age allowed on the cached file before requiring a refresh
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Create the input file object
		fileStore = new PlaylistFile();
		
		if (fileStore != null) {
			
			try {
	
				// Record the current time
				long now = System.currentTimeMillis();

				// Try to load the playlist object from the specified file
				fileStore.load(this, filename);

				// A cancel without a failure leaves the status at LOADING. The caller then sets
				// CANCELLED_LOADING.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					playlist = null;
					if (fileStore.hasFailed()) {
						this.setStatus(PlaylistState.ERROR_LOADING);
					}
				} else {
					// Calculate the age of the file
					long age = now - fileStore.timestamp;
	
					// A maxAgeMillisecs of zero or less turns the age check off. A negative age,
					// meaning a timestamp in the future, counts as stale. Example: with a limit of
					// 86400000 and a file 25 hours old, the age is 90000000, so the result is
					// STALE.
					if (maxAgeMillisecs > 0L && 
						(age < 0L || age > maxAgeMillisecs)) {
						
						// The cached playlist is too old
						playlist = null;
						this.setStatus(PlaylistState.STALE);
					} else {
						
						playlist = fileStore.getPlaylist(this);
						this.setStatus(PlaylistState.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		
		boolean saved = false;
		if (playlist != null && 
			filepath != null && !"".equals(filepath)) {
			
			// Setting SAVING here stops onDestroy from cancelling the write.
			this.setStatus(PlaylistState.SAVING);
			
			fileStore = new PlaylistFile(playlist);
			
			if (fileStore != null) {
				
				try {
					fileStore.save(this, filepath);
					saved = true;
					
					this.setStatus(PlaylistState.SAVED);
					Intent intentSaved = new Intent();
					intentSaved.setAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filepath);
					sendBroadcast(intentSaved);
				} catch (IOException ioe) {
					saved = false;
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		// A null playlist or an empty path also ends here as ERROR_SAVING. With a null path, the
		// error broadcast carries no filename.
		if (!saved) {
			this.setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}
	
	/**
	 * Sets the status of the service
	 * @param status
	 */
	private void setStatus(PlaylistState status) {
		// The field feeds broadcastError, so the status must be set before any error broadcast.
		// commit() writes synchronously, so a readStatus call made just after sees the new value.
		this.status = status;
		
		// Get the preferences storage
        SharedPreferences prefs = 
        	this.getSharedPreferences("com.SolsaZa.Ilissa.Audio117121.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null) {
        	// Retrieve an editor to modify the shared preferences
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		
        		// Write the changes immediately
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Broadcasts an error to the sender
	 * @param filepath The file path used in the save operation request
	 * @param id The id of the playlist in the expand operation request
	 */
	private void broadcastError(String filepath, String id) {
		
		Intent intentError = new Intent();
		intentError.setAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) {
			intentError.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filepath);
		}
		if (id != null) {
			intentError.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.sendBroadcast(intentError);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while the worker may be busy. The volatile flag and the
			// job states set here are seen by the request in progress. The flag is never reset, so
			// every later LOAD or EXPAND in this instance reports as cancelled.
			if ("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.CANCEL".equals(action)) {
				
				// So that pending requests are treated as cancelled
				this.cancelled = true;
				
				if (fileStore != null) {
					// File store task will be cancelled as soon as possible
					fileStore.state = JobState.CANCELLED;
				}
				if (expander != null) {
					// Expander task will be cancelled as soon as possible
					expander.cancel();
				}
				
				// Stop this service
				this.stopSelf();
			}
		}
		
		// The CANCEL intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Load action
			if ("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.LOAD".equals(action)) {
				
				this.setStatus(PlaylistState.LOADING);
				
				String filepath = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filepath == null || "".equals(filepath)) {	// Handle error
					
					this.setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filepath, null);
				} else {	// Load the playlist
					
					// Try to load the playlist from file
					Playlist loaded = this.loadPlaylist(filepath, maxAge);	
					
					// This is checked after the load, so a cancel that arrives during loading is
					// reported instead of the result.
					if (cancelled || 
						(fileStore != null && fileStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						
						this.setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filepath, null);
					} else {
						// If the playlist was loaded, return it to the requester
						if (loaded != null) {
							if (loaded != null) {
								// Notify the sender of the load result
								Intent intentLoad = new Intent();
								// The playlist is stored before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new one.
								intentLoad.setAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the playlist in memory
								currentPlaylist = loaded;
								intentLoad.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filepath);
								this.sendBroadcast(intentLoad);
							}
						} else {
							// Notify the sender of the missing playlist
							Intent intentMissing = new Intent();
							intentMissing.setAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentMissing.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing was loaded: NOT_FOUND,
							// STALE or ERROR_LOADING.
							intentMissing.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
							intentMissing.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filepath);
							this.sendBroadcast(intentMissing);
						}
					}
				}
			}
			// Expand action
			else if ("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.EXPAND".equals(action)) {
				
				this.setStatus(PlaylistState.EXPANDING);
				
				// Get the current playlist
				Playlist current = 
					Audio117121_PlaylistManager.getCurrentPlaylist();
				
				if (current != null) {
					
					Playlist lPlaylist = null;
					
					String playlistId = current.getId();
					
					// All four resource ids must be supplied. 0 is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException for a missing extra.
					int resIdFiles = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescriptions = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTrackTypes = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filepath = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
					// A save follows only when a non-empty filename is given and the flag is true.
					boolean saveAfterExpanding = 
						filepath != null && !"".equals(filepath) && 
						intent.getBooleanExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel received before building starts returns without creating an
					// expander.
					if (cancelled) {
						
						this.setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
						return;
					} else if (current != null) {
						// Get the resources
						Resources resources = this.getResources();
						
						if (resources != null) {
							
							// Instantiate needed object
							expander = new PlaylistBuilder(current.getId(), current.getName());
							
							if (expander != null) {
								
								// Retrieve the file, title, description and track type arrays
								String[] sFiles = resources.getStringArray(resIdFiles);
								String[] sTitles = resources.getStringArray(resIdTitles);
								String[] sDescriptions = resources.getStringArray(resIdDescriptions);;
								String[] sTrackTypes = resources.getStringArray(resIdTrackTypes);
								
								// Create the playlist with the provided track items
								lPlaylist = 
									expander.setDescription(current.getDescription()).setRepeatMode(current.getRepeatMode()).setPlayOrder(current.getPlayOrder()).setCurrentTrack(current.getCurrentIndex())
									.setTracks(sFiles, sTitles, sDescriptions, sTrackTypes)
									.build();
							}
						}
					}
					
					// A cancel during the build is reported even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (lPlaylist != null) {
							this.setStatus(PlaylistState.EXPANDED);
							// Notify the sender of the expansion
							if (lPlaylist != null) {
								// The expanded playlist replaces the current one before receivers
								// are told.
								Intent intentExpanded = new Intent();
								intentExpanded.setAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Store the playlist in memory
								currentPlaylist = lPlaylist;
								
								intentExpanded.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", lPlaylist.getId());
								
								this.sendBroadcast(intentExpanded);
							}
							
							// Check whether the sender requested a save operation
							if (saveAfterExpanding) {
								// This runs after the expanded broadcast, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								this.savePlaylist(lPlaylist, filepath);
							}
						} else {
							this.setStatus(PlaylistState.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save action
			else if ("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.SAVE".equals(action)) {
				
				// If no playlist is in memory, this ends as ERROR_SAVING.
				this.setStatus(PlaylistState.SAVING);
				String filePath = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio117121_PlaylistManager.getCurrentPlaylist(), filePath);
			}
			// This is handled in onStartCommand()
			else if ("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
