/*
 * Gets the outcome of a metadata load for one item. A loaded result goes to the activity's
 * showTrackInfoRequest, and some load errors record the failing URL.
 */
package com.SolsaZa.Ilissa;

final class Audio117127_ShoutcastInfoCallback implements ItemListener {

	final Audio117127 activity;
	final AudioItem item;

	Audio117127_ShoutcastInfoCallback(Audio117127 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfoRequest(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		// Only these two error codes store the URL in lastBadHtml; any other code is dropped.
		case MetadataLoadTask.ERROR_NO_PAGE:
		case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
