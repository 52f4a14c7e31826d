/*
 * Keeps a per-URI audio cache inside an Android Service. CacheStore queries are answered from a
 * current cache map, and the heavy work is handed to other services: FileDownloader fetches files,
 * AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back. Commands arrive as
 * intents in onStartCommand, and results come back as broadcasts to three nested receivers
 * registered in onCreate, which update item status and re-broadcast under this class's own
 * actions. The shared fields savingFileName, loadingFileName and pendingFileName order a switch of
 * cache file: save the current one, then load the pending one.
 */
package com.SolsaZa.Ilissa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The AudioCacheService downloads audio files specified to be downloaded 
 * and stores them in a special audio cache directory.
 * It can check what files exist in the cache and manage caching of specified files.
 * The files are downloaded in the background using the FileDownloader service.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Name of the file the current map was last loaded from, set only by the loader receiver on
	 * LOADED. While it is empty, queueLoad loads at once and the save in onDestroy returns without
	 * starting.
	 */
	String cacheFileName = "";

	private final Handler handler = new Handler();
	/**
	 * Holds the listener given to setListener; the map gets its own listener separately, in
	 * onCreate or in the loader receiver.
	 */
	CacheListener listener;

	// this holds the audio cache map
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * File that queueLoad wants loaded once the save of the current file ends; empty means nothing
	 * is waiting.
	 */
	String pendingFileName = "";

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	/**
	 * loadingFileName names the load in flight: the loader receiver ignores results for any other
	 * name, and startLoading will not restart the same name while it is set.
	 */
	boolean loading;
	String loadingFileName;
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {

		// if we have no cache or cache is the shared cache
		if (cache == null || cache == AudioCacheMap.sharedCache) {
			// The field initializer already made a map; this replaces it when it is missing or is
			// the static shared instance, so the listener set below is never attached to that
			// shared map.
			cache = new AudioCacheMap();
		}
		// Attaches a listener built on this service; the loader receiver later swaps in its own
		// callback when it replaces the map.
		cache.setListener(new CacheEventListener(this));
		// Runs before any download can start, because startDownload asks
		// Connectivity.isConnected() whether to queue one.
		Connectivity.init(this);
		
	    // register the broadcast receiver
		if (downloaderReceiver == null) {
			// Each receiver is registered only while its field is null, and onDestroy nulls the
			// fields, so a receiver is never registered twice. This filter takes the downloader's
			// four result actions.
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.SolsaZa.Ilissa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SolsaZa.Ilissa.FileDownloader.broadcast.ERROR");
			// An intent matches a filter only if every category it carries is listed there, so
			// this lets broadcasts sent with CATEGORY_DEFAULT, as this class's own broadcasts are,
			// get through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		// saver receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save state is reset at registration so that a leftover savingFileName cannot
				// make startSaving skip a request or make the receiver drop a result.
				saving = false;
				savingFileName = "";
			}
		}

		// loader receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33; on those versions it limits delivery to
	 * broadcasts from this app. Earlier versions use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receiver fields are non-null exactly while registered, which is what onCreate and onDestroy
	 * test before registering or unregistering.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * savingFileName names the save in flight: the saver receiver drops results for other names,
	 * and startSaving will not start a second save of the same name.
	 */
	boolean saving;
	String savingFileName;
	@Override
	public void onDestroy() {

		// unregister the broadcast receiver
		if (downloaderReceiver != null) {
			// Fields are nulled and state reset after unregistering, so a later onCreate registers
			// afresh.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// also for saver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		// also for loader
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// save our cache
		startSaving(cacheFileName);

		// This comes after the startSaving call because startSaving returns early when cache is
		// null. Once the map is dropped, every CacheStore method below falls back to its empty
		// result.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action, and each branch reads only its own extras; ACTION_START and
		// ACTION_SET_ITEM do nothing beyond starting the service.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// just starts the service, doesn't do anything else
		}

		else if (action.equals(ACTION_SAVE_CACHE)) {
			String saveFile = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename means SONGFILE_NAME, so ACTION_SAVE_CACHE with no extras
			// saves to the default file; the load branch below does the same.
			if (saveFile == null || saveFile.length() == 0) saveFile = SONGFILE_NAME;
			startSaving(saveFile);
		}

		else if (action.equals(ACTION_LOAD_CACHE)) {
			String loadFile = intent.getStringExtra(EXTRA_FILENAME);
			if (loadFile == null || loadFile.length() == 0) loadFile = SONGFILE_NAME;
			startLoading(loadFile);
		}
		
		else if (action.equals(ACTION_SET_ITEM)) {
			// not handled here
		}
		
		else if (action.equals(ACTION_DOWNLOAD)) {
			// Overwrite and autoplay default to false when absent. The boolean result is dropped
			// here, so the sender learns the outcome only from broadcasts.
			startDownload(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		
		else if (action.equals(ACTION_DELETE)) {
			deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
		}
		
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// intents are still waiting.
		return START_NOT_STICKY;
	}

	/**
	 * Skips an empty name, an absent map, or a save already running for that name; otherwise it
	 * records the name and starts AudioCacheSaver. Example: with savingFileName "a.dat", a second
	 * startSaving("a.dat") returns at once until the saver receiver clears the name on SAVED,
	 * CANCELLED or ERROR.
	 */
	private void startSaving(String saveFile) {
		if (saveFile == null || saveFile.length() == 0) return;
		if (cache == null) return;
		if (saveFile.equals(savingFileName)) return;

		final Intent saver = new Intent(this, AudioCacheSaver.class);
		// The cast picks the putExtra overload for AudioCacheMap's type; the map travels to
		// AudioCacheSaver inside this intent.
		saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		saver.putExtra(EXTRA_FILENAME, saveFile);
		saving = true;
		savingFileName = saveFile;
		
		startService(saver);				
	}
	
	/**
	 * Mirrors startSaving for AudioCacheLoader. It still needs a live map although none is sent,
	 * so nothing loads once onDestroy has cleared it.
	 */
	final void startLoading(String loadFile) {
		if (loadFile == null || loadFile.length() == 0) return;
		if (cache == null) return;
		if (loadFile.equals(loadingFileName)) return; // already loading that file

		final Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra(EXTRA_FILENAME, loadFile);
		loading = true;
		loadingFileName = loadFile;
		
		startService(loader);
		
		// we are loading the pending file 
		// so it is no longer pending
		if (loadFile.equals(pendingFileName)) {
			// Clearing here means a later SAVED result for the previous file will not start this
			// same load a second time.
			pendingFileName = "";
		}
	}
	
	/**
	 * Example: with cacheFileName "a.dat", queueLoad("b.dat") sets pending to b.dat and saves
	 * a.dat, and the saver receiver then calls startLoading("b.dat"). queueLoad("a.dat") only
	 * clears pending. With no current file, loading starts at once and nothing is saved.
	 */
	public final void queueLoad(String loadFile) {
		if (loadFile == null || loadFile.length() == 0) return;
		if (cacheFileName == null || cacheFileName.length() == 0) {
			// there isn't a current cache file
			// start loading immediately
			startLoading(loadFile);
		} else if (!loadFile.equals(cacheFileName)) {
			// if it's not the same as the current file
			// then save the current cache then load the file
			pendingFileName  = loadFile;
			// If a save of this file is already running, startSaving returns at once and that
			// save's result still starts the pending load.
			startSaving(cacheFileName);
		} else {
			// is the same as the current file
			// so don't need to save or load just now
			pendingFileName  = "";
		}
	}

	// CacheStore implementation
	@Override
	public final CacheItem getItem(String fromURI) {
		// Each CacheStore method forwards to the current map, which the loader receiver may have
		// swapped. After onDestroy has cleared the map, each returns a neutral value (empty item,
		// NONE, empty string or false) or does nothing.
		return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
		
	}

	@Override
	public final CacheStatus getStatus(String fromURI) {
		return cache != null ? cache.getStatus(fromURI) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String fromURI) {
		return cache != null ? cache.getFilePath(fromURI) : "";
	}

	// get tempPath of file for fromURI
	@Override
	public final String getTempPath(String fromURI) {
		return cache != null ? cache.getTempPath(fromURI) : "";
	}

	// Create a path to where we can save the file for fromUri
	@Override
	public final String createFilePath(String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final boolean isCached(String fromURI) {
		return cache != null ? cache.isCached(fromURI) : false;
	}

	@Override
	public final boolean contains(String fromURI) {
		return cache != null ? cache.contains(fromURI) : false;
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Only the service's own field is set; the map keeps the listener it was given in onCreate
		// or by the loader receiver.
		this.listener = listener;
	}

	@Override
	public final void setFlagged(String fromURI, boolean flag) {
		if (cache != null) cache.setFlagged(fromURI, flag);		
	}

	@Override
	public final void setStatus(String fromURI, CacheStatus status) {
		if (cache != null) cache.setStatus(fromURI, status);		
	}

	@Override
	public final void setProgressStatus(String fromURI, int progress, CacheStatus status) {
		if (cache != null) cache.setProgressStatus(fromURI, progress, status);		
	}

	@Override
	public final void setProgress(String fromURI, int progress) {
		if (cache != null) cache.setProgress(fromURI, progress);	
	}

	@Override
	public final void setFilePath(String fromURI, String filePath) {
		if (cache != null) cache.setFilePath(fromURI, filePath);	
	}

	/**
	 * Returns true when the file is already present, after broadcasting ALREADY_IN_CACHE, or when
	 * a download was started. Returns false for an empty URI, an absent map, or no connection.
	 * Overwrite only makes it skip the cache check.
	 */
	public final boolean startDownload(final String fromURI, final boolean overwrite, final boolean autoplay) {
		if (cache == null || fromURI == null || fromURI.length() <= 0) {
			return false;
		} else if (!overwrite && cache.isCached(fromURI)) {
			// it's already cached
			// double-check the file is actually there
			String filePath = cache.getFilePath(fromURI);
			// An entry marked cached whose file has vanished falls through to the download path,
			// as if overwrite had been set.
			File cachedFile = new File(filePath);
			if (cachedFile.exists()) {
				// and just broadcast that we already have it
				cache.setStatus(fromURI, CacheStatus.READY);
				final Intent finished = new Intent();
				finished.setAction(BROADCAST_ALREADY_IN_CACHE);
				finished.addCategory(Intent.CATEGORY_DEFAULT);
				finished.putExtra(EXTRA_FROM_URI, fromURI);
				finished.putExtra(EXTRA_TO_PATH, filePath);
				finished.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(finished);
				return true;
			}
		}

		// else we don't have that file yet
		if (Connectivity.isConnected()) {
			// queue the download
			cache.setStatus(fromURI, CacheStatus.QUEUED);

			// start a download task for the file
			File cacheDir = new File(cache.getCacheDirPath());
			cacheDir.mkdirs();  // makes sure the cache directory exists
			// The destination path is stored for the URI before the downloader starts, so
			// getFilePath here, the receivers and deleteCached all see the same path.
			String tempPath = cache.createFilePath(fromURI);
			cache.setFilePath(fromURI, tempPath);
			final Intent downloader = new Intent(this, FileDownloader.class);
			downloader.putExtra(EXTRA_FROM_URI, fromURI);
			downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromURI));
			downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The downloader is always told not to overwrite, whatever the caller passed.
			downloader.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
			startService(downloader);
			return true;
		}
		
		// With no connection nothing is queued and the item's status is left as it was.
		return false;
	}
	
	/**
	 * Each broadcast helper builds an intent with one of this class's BROADCAST_ actions and
	 * CATEGORY_DEFAULT, so it matches filters like those in onCreate, and adds the listed extras.
	 */
	final void broadcastErrorMessage(String errorFile, String errMessage) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
		error.putExtra(EXTRA_FILE, errorFile);
		sendBroadcast(error);
	}

	final void broadcastDownloading(String fromURI, String destPath) {
		final Intent downloading = new Intent();
		downloading.setAction(BROADCAST_DOWNLOADING);
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra(EXTRA_FROM_URI, fromURI);
		downloading.putExtra(EXTRA_TO_PATH, destPath);
		sendBroadcast(downloading);
	}

	final void broadcastDownloaded(String fromURI, String destPath, boolean autoplay) {
		final Intent finished = new Intent();
		finished.setAction(BROADCAST_DOWNLOADED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		finished.putExtra(EXTRA_FROM_URI, fromURI);
		finished.putExtra(EXTRA_TO_PATH, destPath);
		finished.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(finished);
	}

	/**
	 * Carries only EXTRA_FILE, with no message extra.
	 */
	final void broadcastErrorFile(String errorFile) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_FILE, errorFile);
		sendBroadcast(error);
	}

	/**
	 * Sends an empty EXTRA_FILE rather than none, so getStringExtra gives "" instead of null.
	 */
	final void broadcastError() {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_FILE, "");
		sendBroadcast(error);
	}

	/**
	 * The status is sent by its enum name, which CacheStatus.valueOf turns back into the constant.
	 */
	final void broadcastStatusChange(String fromURI, CacheStatus status) {
		final Intent change = new Intent();
		change.setAction(BROADCAST_STATUS_CHANGE);
		change.addCategory(Intent.CATEGORY_DEFAULT);
		change.putExtra(EXTRA_STATUS, status.name());
		change.putExtra(EXTRA_FILE, fromURI);
		sendBroadcast(change);
	}

	final void broadcastDeleted(String fromURI, String destPath) {
		final Intent deleted = new Intent();
		deleted.setAction(BROADCAST_DELETED);
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra(EXTRA_FROM_URI, fromURI);
		deleted.putExtra(EXTRA_TO_PATH, destPath);
		sendBroadcast(deleted);
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING items and leaves status unchanged. The item
	 * becomes CANCELLED only when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromURI) {
		if (cache == null || fromURI == null || fromURI.length() <= 0) {
			return;
		}
		CacheStatus status = cache.getStatus(fromURI);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			// a queued download is already in the downloader's queue
			final Intent cancel = new Intent("com.SolsaZa.Ilissa.FileDownloader.action.CANCEL", null, 
					this.getApplicationContext(), FileDownloader.class);
			cancel.putExtra(EXTRA_FROM_URI, fromURI);
			startService(cancel);
		}
	}

	/**
	 * Returns false when the URI is empty, there is no map, or the item isn't cached. Otherwise it
	 * returns true, even when there is no path to delete or the deletion still runs in the
	 * background.
	 */
	public final boolean deleteCached(final String fromURI) {
		if (cache == null || fromURI == null || fromURI.length() <= 0 || !cache.isCached(fromURI)) {
			return false;
		}
		final String destPath = cache.getFilePath(fromURI);
		if (destPath == null || destPath.length() <= 0) {
			return true;
		}
		File fileToDelete = new File(destPath);
		if (fileToDelete.exists() ) {
			DeleteCallback callback = new DeleteCallback(this, fromURI, destPath);
			// A DeleteTask removes the file away from the caller, with a DeleteCallback holding
			// the service, URI and path for when it finishes.
			new DeleteTask(callback).execute(destPath);
		} else {
			// The file is already gone, so the flag is cleared and status set to READY right away,
			// without a task.
			cache.setFlagged(fromURI, false);
			cache.setStatus(fromURI, CacheStatus.READY);
		}
		
		return true;
	}

	/**
	 * Non-null exactly while registered, like the other two receiver fields.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Reports the filename from the saver's SAVED result.
	 */
	final void broadcastSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(saved);		
	}

	final void broadcastLoaded(String filename) {
		final Intent loaded = new Intent();
		loaded.setAction(BROADCAST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(loaded);
	}
	
	/**
	 * Shared by the saver and loader receivers for a cancelled save or load; the broadcast carries
	 * the filename.
	 */
	final void broadcastCancelled(String filename) {
		final Intent cancelled = new Intent();
		cancelled.setAction(BROADCAST_CANCELLED);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(cancelled);
	}

	/**
	 * Save ourselves to a file specified by filename.
	 */
	public static final String ACTION_SAVE_CACHE = "com.SolsaZa.Ilissa.AudioCache.action.SAVE_CACHE";

	/**
	 * Load from an file specified by filename.
	 */
	public static final String ACTION_LOAD_CACHE = "com.SolsaZa.Ilissa.AudioCache.action.LOAD_CACHE";
	
	/**
	 * Define a cache item.
	 */
	public static final String ACTION_SET_ITEM = "com.SolsaZa.Ilissa.AudioCache.action.SET_ITEM";
	
	/**
	 * Download and cache an audio file from $fromURI$ to $toPath$
	 */
	public static final String ACTION_DOWNLOAD = "com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD";
	/**
	 * Delete the cached audio file for $fromURI$
	 */
	public static final String ACTION_DELETE = "com.SolsaZa.Ilissa.AudioCache.action.DELETE";
	/*
	 * Start the AudioCache service
	 */
	public static final String ACTION_START = "com.SolsaZa.Ilissa.AudioCache.action.START";


	/**
	 * The AudioCacheService downloaded a file
	 */
	public static final String BROADCAST_DOWNLOADED = "com.SolsaZa.Ilissa.AudioCache.broadcast.DOWNLOADED";

	/**
	 * The AudioCacheService was downloading a file
	 */
	public static final String BROADCAST_DOWNLOADING = "com.SolsaZa.Ilissa.AudioCache.broadcast.DOWNLOADING";

	/**
	 * The AudioCacheService deleted a file
	 */
	public static final String BROADCAST_DELETED = "com.SolsaZa.Ilissa.AudioCache.broadcast.DELETED";

	/**
	 * The AudioCacheService failed in downloading a file
	 */
	public static final String BROADCAST_ERROR = "com.SolsaZa.Ilissa.AudioCache.broadcast.ERROR";

	/**
	 * The AudioCacheService was cancelled in downloading a file
	 */
	public static final String BROADCAST_CANCELLED = "com.SolsaZa.Ilissa.AudioCache.broadcast.CANCELLED";

	/**
	 * The AudioCacheService already had this cached file
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.SolsaZa.Ilissa.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * The AudioCacheService cache status changed for a file
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.SolsaZa.Ilissa.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * The AudioCacheService saved itself to a specified filename
	 */
	public static final String BROADCAST_SAVED = "com.SolsaZa.Ilissa.AudioCache.broadcast.SAVED";

	/**
	 * The AudioCacheService loaded itself from a specified filename
	 */
	public static final String BROADCAST_LOADED = "com.SolsaZa.Ilissa.AudioCache.broadcast.LOADED";

	// intent extras
	public static final String EXTRA_FILENAME = "com.SolsaZa.Ilissa.extra.FILENAME";
	/**
	 * EXTRA_AUDIO_CACHE carries the map out to the saver and back in the loader's LOADED result;
	 * the other extras name URIs, paths, flags and messages.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.SolsaZa.Ilissa.extra.AUDIO_CACHE";
	public static final String EXTRA_FROM_URI = "com.SolsaZa.Ilissa.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.SolsaZa.Ilissa.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.SolsaZa.Ilissa.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.SolsaZa.Ilissa.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.SolsaZa.Ilissa.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.SolsaZa.Ilissa.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.SolsaZa.Ilissa.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.SolsaZa.Ilissa.extra.FILE";
	public static final String EXTRA_STATUS = "com.SolsaZa.Ilissa.extra.STATUS";

	/**
	 * Default file name of the saved cache
	 */
	public static final String SONGFILE_NAME = "com.SolsaZa.Ilissa_cache.dat";

	/**
	 * Maps each downloader result onto the item's status and re-broadcasts it under this class's
	 * actions. Since an intent has one action, at most one branch acts. Every branch ignores URIs
	 * that are empty or absent from the current map.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		final AudioCacheService service;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// A URI missing from the current map, such as one started before a different cache
				// file was loaded, is dropped without any broadcast.
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// successfully downloading the file
				String destPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromURI, destPath);
			}
	
			if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// successfully downloaded the file
				String destPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// A finished download sets the flag and DOWNLOADED; deleteCached clears the flag
				// again when it finds the file gone.
				service.cache.setFlagged(fromURI, true);
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(fromURI, destPath, autoplay);
			} else if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// couldn't download the file
				service.cache.setStatus(fromURI, CacheStatus.CANCELLED);
			} else if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// couldn't download the file
				service.cache.setStatus(fromURI, CacheStatus.ERROR);
				// A non-empty message goes to broadcastErrorFile; otherwise broadcastError sends
				// the bare error with an empty EXTRA_FILE.
				String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}

	/**
	 * Each of the three saver results ends the save the same way: drop results for a name other
	 * than savingFileName, report, clear save state, then start any pending load. A load queued by
	 * queueLoad therefore goes ahead even if the save failed or was cancelled.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}
		final AudioCacheService service;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				// saved the file
	
				service.broadcastSaved(saved);
				
				// Save state is cleared before the pending load starts, so a later queueLoad can
				// save this file again.
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// startLoading clears pendingFileName only when it gets far enough to start a
					// load; resetting it here also covers an early return, such as when that file
					// is already loading.
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
				return;				
			}
	
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				service.broadcastCancelled(saved);
				
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
				return;				
			}
			
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				service.broadcastError();
				
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles loader results. On LOADED the broadcast's map replaces the service's map,
	 * cacheFileName is updated and a new listener is attached. On CANCELLED or ERROR the previous
	 * map and cacheFileName stay in use.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		final AudioCacheService service;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
		
			if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (loaded == null || !loaded.equals(service.loadingFileName)) return;

				service.cacheFileName = loaded;
				// The map from the broadcast replaces the current one outright; entries held only
				// in the old map are not merged in.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
			
				if (loaded.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}
			
				// This callback is built on the receiver, not the service as in onCreate, and must
				// be set on the new map because it replaced the one that had the listener.
				CacheListener callback = new LoaderCallback(this);
				service.cache.setListener(callback);

				service.broadcastLoaded(loaded);
			
				// Clearing loadingFileName lets the same file be loaded again; until then
				// startLoading ignores repeat requests for it.
				service.loading = false;  // done loading
				service.loadingFileName = "";				
				return;
			}
		
			if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (loaded == null || !loaded.equals(service.loadingFileName)) return;
			
				// The map and cacheFileName are left as they were, so queries keep using the
				// previous cache.
				service.broadcastCancelled(loaded);
			
				service.loading = false;  // done loading
				service.loadingFileName = "";				
				return;				
			}
		
			if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (loaded == null || !loaded.equals(service.loadingFileName)) return;
			
				// Same as a cancel, except that a bare error broadcast is sent instead of a cancel
				// one.
				service.broadcastError();
			
				service.loading = false;  // done loading
				service.loadingFileName = "";				
				return;				
			}
		}
	}
}
