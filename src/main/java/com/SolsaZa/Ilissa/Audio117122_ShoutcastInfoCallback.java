/*
 * Handles the result of loading stream metadata for one item. On success the result goes, with the
 * item given at construction, to startTrackInfo; on a page error the returned source is kept in
 * lastBadHtml.
 */
package com.SolsaZa.Ilissa;

final class Audio117122_ShoutcastInfoCallback implements ItemListener {
    final Audio117122 activity;
    final AudioItem item;

    Audio117122_ShoutcastInfoCallback(Audio117122 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.startTrackInfo(item, result);
    }

    @Override
    public final void onError(String source, int errorCode) {
        // Only the two page-related codes record the source; any other code is ignored and has no
        // other effect.
        switch (errorCode) {
            case MetadataLoadTask.ERROR_NO_PAGE:
            case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
                activity.lastBadHtml = source;
                break;
            default:
                break;
        }
    }
}
