/*
 * Checks each playlist entry against the audio cache service on a background thread and returns a
 * Boolean telling whether anything changed, so the list can redraw on the UI thread. Storage
 * readability and writability are read once before the scan. An entry marked cached loses that
 * mark when its file cannot be confirmed, and a queued entry starts downloading. When the audio
 * service is bound, a stale playing or streaming state is set to STOPPED, and the current item of
 * the shared playlist gets its live state.
 */
package com.SolsaZa.Ilissa;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio117122_CacheSyncTask extends AsyncTask {
    /**
     * No constructor sets this field, so it must be assigned before execute(); doInBackground
     * reads it off the UI thread.
     */
    Audio117122 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed = false;
        // With no playlist or no cache service there is nothing to check, so the task reports no
        // change.
        if (activity.playlist == null || activity.cacheService == null) {
            return new Boolean(changed);
        }
        boolean readable = StorageUtils.isReadable();
        boolean writable = StorageUtils.isWritable();
        if (activity.audioService != null) {
            boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem currentItem = null;
            // When the service plays a different playlist, AudioItem.createEmpty() supplies the
            // item to compare against; the live-state step is skipped in that case anyway because
            // samePlaylist is false.
            if (samePlaylist)
                currentItem = activity.audioService.getCurrentItem();
            else
                currentItem = AudioItem.createEmpty();
            int count = activity.playlist.size();
            changed = false;
            // The cancel check runs before each entry, so a cancel stops the scan between items
            // and the changes made so far stay.
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem audioItem = activity.playlist.getItem(index);
                if (audioItem != null) {
                    String url = audioItem.getUri();
                    boolean isCurrent = AudioItem.areEqual(audioItem, currentItem);
                    CacheStatus state = null;
                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.isCached()) {
                            boolean fileExists = false;
                            // When StorageUtils.isReadable() is false, fileExists stays false, so
                            // every cached entry is unflagged; for example, three cached entries
                            // all lose their flag and changed becomes true.
                            if (readable) {
                                fileExists = activity.isCached(url);
                            }
                            if (!fileExists) {
                                activity.cacheService.setFlagged(url, false);
                                changed = true;
                            }
                        }
                        state = cacheItem.getCacheState();
                        // A queued entry downloads only when storage is writable and the item is
                        // cacheable and not local. With unwritable storage a queued entry falls to
                        // the else branch and is left alone, because it is neither playing nor
                        // streaming.
                        if (writable && state == CacheStatus.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.getLocation().isLocal()) {
                                activity.cacheService.startDownload(audioItem.getUri(), false, false);
                            }
                        } else {
                            boolean active;
                            if (state == CacheStatus.PLAYING || state == CacheStatus.STREAMING)
                                active = true;
                            else
                                active = false;
                            // Only the current item of the service's own playlist may keep a
                            // playing or streaming state; every other entry is set to STOPPED.
                            if (active && (!samePlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The live state below is written even for an entry the cache service did not
                    // contain.
                    if (!samePlaylist || !isCurrent)
                        continue;
                    // Playing and streaming gives STREAMING, playing without streaming gives
                    // PLAYING, and paused gives PAUSED; a service doing none of these leaves the
                    // status as set above.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setStatus(url, CacheStatus.STREAMING);
                            changed = true;
                        } else {
                            activity.cacheService.setStatus(url, CacheStatus.PLAYING);
                            changed = true;
                        }
                    } else
                    if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(url, CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }

        } else {
            // With no audio service bound, only the cached-file check runs; no download starts and
            // no state is changed.
            int count = activity.playlist.size();
            changed = false;
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem audioItem = activity.playlist.getItem(index);
                if (audioItem != null) {
                    String url = audioItem.getUri();
                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.isCached()) {
                            boolean fileExists = false;
                            if (readable) {
                                fileExists = activity.isCached(url);
                            }
                            if (!fileExists) {
                                activity.cacheService.setFlagged(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

        }
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The list is redrawn only if the task was not cancelled, something changed and the
        // activity has a list adapter.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
