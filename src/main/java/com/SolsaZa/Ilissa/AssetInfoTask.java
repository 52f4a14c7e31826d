/*
 * Reads the metadata of one asset file on a background thread and returns a TrackInfo to a
 * TrackInfoListener on the UI thread. doInBackground builds the result with TrackInfoBuilder, or
 * returns TrackInfo.empty() when there is no descriptor or reading fails. Cancelling clears the
 * listener, and onPostExecute also checks isCancelled, so a cancelled task never reports.
 */
package com.SolsaZa.Ilissa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetInfoTask extends AsyncTask implements LoadTask {
    private TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener trackInfoListener) {
        this.listener = trackInfoListener;
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener reference means a cancelled task holds no reference to its
        // receiver.
        this.listener = null;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        // Only the first descriptor is read; any further array elements are ignored.
        AssetFileDescriptor[] assetFileDescriptorArr = (AssetFileDescriptor[]) objArr;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (assetFileDescriptorArr[0] != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = assetFileDescriptorArr[0];
                long startOffset = assetFileDescriptor.getStartOffset();
                // Offset and length confine the retriever to the asset's own byte range within the
                // shared file it is packed in.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), startOffset, assetFileDescriptor.getLength());
                // Each field may be null when the file lacks that tag. The artist falls back to
                // the album artist only when the artist tag is null.
                return new TrackInfoBuilder()
                        .setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                // Runs on success too, after the return value has been built, so the retriever is
                // released on every path through the try.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e3) { e3.printStackTrace(); }
            }
        }
        // Reached when the descriptor is null or when either catch block ran.
        return TrackInfo.empty();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        TrackInfo trackInfo = (TrackInfo) obj;
        // Both checks are needed, because the listener is cleared in onCancelled.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(trackInfo);
        }
    }
}
