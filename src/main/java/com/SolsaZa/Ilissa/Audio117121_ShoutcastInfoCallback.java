/*
 * Receives the result of a metadata load for one item. On success it passes the item and the
 * result to requestTrackInfoDisplay. For ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE the failing url
 * is recorded in lastBadHtml. Other error codes are ignored.
 */
package com.SolsaZa.Ilissa;

    final class Audio117121_ShoutcastInfoCallback implements ItemListener {
        final Audio117121 owner;
        final AudioItem item;

        Audio117121_ShoutcastInfoCallback(Audio117121 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio117121.requestTrackInfoDisplay(this.owner, this.item, loadResult);
        }

        @Override
        public final void onError(String url, int error) {
            // No dialog is removed on error here, and only these two codes are recorded.
            switch (error) {
                case MetadataLoadTask.ERROR_NO_PAGE:
                case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
                    this.owner.lastBadHtml = url;
                    return;
                default:
                    return;
            }
        }
    }
