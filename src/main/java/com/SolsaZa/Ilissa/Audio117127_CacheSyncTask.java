/*
 * Checks each playlist entry against the audio cache service on a background thread and returns
 * whether the list needs redrawing. Entries marked cached but not found on readable storage lose
 * the mark. Queued entries start downloading, and with the audio service bound, stale playing or
 * streaming states are stopped and the current item gets its live state.
 */
package com.SolsaZa.Ilissa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio117127_CacheSyncTask extends AsyncTask<Object, Object, Object> {

	/**
	 * No constructor sets this field, so it must be assigned before execute(); doInBackground
	 * reads it off the UI thread.
	 */
	Audio117127 activity;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The result is unboxed before the cancel check; doInBackground always returns a Boolean,
		// so the cast never meets null.
		final boolean shouldNotify = (Boolean)result;
		if (!isCancelled() && shouldNotify) {
			final BaseAdapter la = (BaseAdapter)activity.getListAdapter();
			if (la != null)
				la.notifyDataSetChanged();
		}
	}

	@Override
	protected final Object doInBackground(Object... unused) {
		boolean shouldNotify = false;
		// With no playlist or no cache service the scan is skipped and false is returned.
		if (activity.playlist != null && activity.audioCacheService != null) {
			final boolean readable = StorageUtils.isReadable();
			final boolean writable = StorageUtils.isWritable();
			if (activity.audioService != null) {
				// When the service plays a different playlist, AudioItem.createEmpty() is the
				// comparison item, and the live-state step is skipped because the flag is false.
				final boolean playlistContainsPlayingItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				final AudioItem playingItem;
				if (playlistContainsPlayingItem)
					playingItem = activity.audioService.getCurrentItem();
				else
					playingItem = AudioItem.createEmpty();
				for (int i = 0, count = activity.playlist.size(); i < count; i++) {
					if (isCancelled())
						break;
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String url = item.getUri();
						final boolean isPlayingItem = AudioItem.areEqual(item, playingItem);
						if (activity.audioCacheService.contains(url)) {
							final CacheItem ci = activity.audioCacheService.getItem(url);
							// An entry marked cached is unflagged unless storage is readable and
							// the file is found, so with unreadable storage every cached entry
							// loses its mark.
							if (ci.isCached() && !(readable && activity.isCached(url))) {
								activity.audioCacheService.setFlagged(url, false);
								shouldNotify = true;
							}
							final CacheStatus currentState = ci.getCacheState();
							// An unwritable store leaves queued entries waiting; a download starts
							// only for a cacheable remote item.
							if (writable && CacheStatus.QUEUED == currentState) {
								if (item.isCacheable() && !item.getLocation().isLocal())
									activity.audioCacheService.startDownload(item.getUri(), false, false);
							} else if (CacheStatus.PLAYING == currentState || CacheStatus.STREAMING == currentState) {
								if (!playlistContainsPlayingItem || !isPlayingItem) {
									activity.audioCacheService.setStatus(url, CacheStatus.STOPPED);
									shouldNotify = true;
								}
							}
						}
						// The live state is written for the current item even when the cache
						// service does not hold it.
						if (playlistContainsPlayingItem) {
							if (isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheStatus.STREAMING);
										shouldNotify = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheStatus.PLAYING);
										shouldNotify = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheStatus.PAUSED);
									shouldNotify = true;
								}
							}
						}
					}
				}
			} else {
				// With no audio service bound, only the cached-file check runs.
				for (int i = 0, count = activity.playlist.size(); i < count; i++) {
					if (isCancelled())
						break;
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String url = item.getUri();
						final boolean isCached = activity.audioCacheService.contains(url);
						if (isCached) {
							final CacheItem ci = activity.audioCacheService.getItem(url);
							if (ci.isCached() && !(readable && activity.isCached(url))) {
								activity.audioCacheService.setFlagged(url, false);
								shouldNotify = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(shouldNotify);
	}

}
