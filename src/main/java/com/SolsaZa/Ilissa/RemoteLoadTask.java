/*
 * Reads a remote track's tags on a background thread with MediaMetadataRetriever and passes them
 * to a TrackInfoListener on the main thread. doInBackground builds a TrackInfo from the title,
 * artist, album, year, duration and genre tags. A null URL or a read failure gives
 * TrackInfo.empty(). Cancelling drops the listener and onPostExecute also checks isCancelled, so a
 * cancelled task reports nothing.
 */
package com.SolsaZa.Ilissa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track (its URL) like AssetInfoTask does for a bundled one. */
final class RemoteLoadTask extends AsyncTask<String, Void, TrackInfo> implements LoadTask {
    private TrackInfoListener listener;

    RemoteLoadTask(TrackInfoListener trackInfoListener) {
        this.listener = trackInfoListener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (urls[0] != null) {
            try {
                // The header map is empty. A source that cannot be opened throws a
                // RuntimeException, which is caught below, and the method falls through to the
                // empty result.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                // The artist falls back to the album-artist tag when the track has no artist tag.
                return new TrackInfoBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on success and on failure alike, so the retriever is released before
                    // the result is returned.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(trackInfo);
        }
    }
}
