/*
 * An IntentService that loads, expands and saves a playlist when sent action intents, and reports
 * each outcome as a broadcast. It also stores a status name in shared preferences so that other
 * components can poll it through the static helpers. onHandleIntent takes the queued intents one
 * at a time on the worker thread: LOAD reads a file through PlaylistFile, EXPAND rebuilds the
 * current playlist with tracks from string-array resources through PlaylistBuilder, and SAVE
 * writes the current playlist. The loaded or expanded playlist lives in a static field that
 * callers read and set. CANCEL is caught in onStartCommand on the main thread, so it can flag and
 * cancel jobs while the worker is still busy.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio117122_PlaylistManager extends IntentService {
	// Actions
	/*package*/ static final String ACTION_BASE = "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.action.";

	/*package*/ static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	/*package*/ static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	/*package*/ static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	/*package*/ static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// Broadcasts
	/*package*/ static final String BROADCAST_BASE = "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.";

	/*package*/ static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	/*package*/ static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/*package*/ static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	// Extras
	/*package*/ static final String EXTRA_BASE = "com.SolsaZa.Ilissa.PlaylistManager.extra.";

	/*package*/ static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/*package*/ static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/*package*/ static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE + "FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE + "TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/*package*/ static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	/*package*/ static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	// Status preferences
	private static final String STATUS_PREFS_KEY = "com.SolsaZa.Ilissa.Audio117122.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key and readStatus parses it back with valueOf, so
	 * renaming a PlaylistState constant makes a previously stored name throw
	 * IllegalArgumentException on read.
	 */
	private static final String STATUS_PREFS_STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService destroys once
	 * its queue is empty; callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread; broadcastError and the NOT_LOADED broadcast report this copy
	 * of the status.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder playlistExpander;


	public Audio117122_PlaylistManager() {
		super("Audio117122_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The time is taken before loading, so age is measured from the start of the load. Returns
	 * null for a stale, failed, cancelled or missing file. If the store was cancelled without
	 * failing, no status is set here and the caller's LOADING value remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStore = new PlaylistFile();

		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);

				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					final long age = now - this.playlistStore.timestamp;

					// A maxAge of zero or less turns the age check off, and a negative age
					// (timestamp in the future) counts as stale. Example: maxAge 86400000 and a
					// file saved 25 hours ago gives age 90000000, which is greater, so the status
					// is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistState.STALE);
					}
					else {
						playlist = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistState.FRESH);
					}
				}
				else if (this.playlistStore.hasFailed()) {
					setStatus(PlaylistState.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/*package*/ static PlaylistState readStatus(ContextWrapper context) {
		PlaylistState status = PlaylistState.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFS_STATUS_KEY)) {
				final String name = prefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistState.UNKNOWN.name());
				status = PlaylistState.valueOf(name);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once. An IOException broadcasts an
	 * error and returns early, so SAVED and its broadcast only follow a save that did not throw.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistState.SAVING);
			this.playlistStore = new PlaylistFile(playlist);

			if (playlistStore != null) {
				try {
				playlistStore.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistState.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}

				setStatus(PlaylistState.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistState status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * <br/>
	 * Please be careful to set any parameters of this method you are not also putting into the Intent to <code>null</code> before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(Audio117122_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio117122_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio117122_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(Audio117122_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(intent);
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistState.EXPANDING;
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistState status = readStatus(context);
		return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistState status = readStatus(context);
		return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running store job is left alone while SAVING, so a save in progress is not marked
		// cancelled. The store is cancelled by setting its state directly, while the expander's
		// cancel method is called.
		if (status != PlaylistState.SAVING && this.playlistStore != null) {
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
				this.playlistStore.state = JobState.CANCELLED;
			}
		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND and
	 * SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel is discarded. playlistExpander may be left over from
					// an earlier EXPAND on this same instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Carries the status so receivers can tell STALE, NOT_FOUND and
						// ERROR_LOADING apart.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a current playlist, set by an earlier LOAD or by
				// setCurrentPlaylist.
				setStatus(PlaylistState.EXPANDING);
				final Playlist current = currentPlaylist;

				if (current != null) {
					final String playlistID = current.getId();
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding happens only if a non-empty filename is present and
					// the boolean extra is true; the extra defaults to false.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
						return;
					}
					else if (current != null) {
						final Resources res = getResources();
						playlist = null;

						if (res != null) {
							// The builder copies the id, name, description, repeat mode, play
							// order and current index from the current playlist, and takes its
							// tracks from the four resource arrays.
							this.playlistExpander = new PlaylistBuilder(current.getId(), current.getName());
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(filesResourceID);
								final String[] titles = res.getStringArray(titlesResourceID);
								final String[] descriptions = res.getStringArray(descriptionsResourceID);
								final String[] trackTypes = res.getStringArray(trackTypesResourceID);
								playlist = this.playlistExpander.setDescription(current.getDescription()).setRepeatMode(current.getRepeatMode()).setPlayOrder(current.getPlayOrder()).setCurrentTrack(current.getCurrentIndex())
										.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						playlist = null;
					}

					// The expander's cancellation takes priority, so a cancelled build is reported
					// as CANCELLED_EXPANDING even if it returned a playlist.
					if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistState.EXPANDED);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED; savePlaylist then moves the status through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// If no playlist was loaded or expanded before this, savePlaylist gets null and
				// reports ERROR_SAVING.
				setStatus(PlaylistState.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts right away rather than
	 * waiting behind the running job. The CANCEL intent is still passed to super, reaches
	 * onHandleIntent, and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = JobState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any pending jobs. IntentService's
				// onDestroy also quits the worker looper, so intents still in the queue are
				// dropped.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
