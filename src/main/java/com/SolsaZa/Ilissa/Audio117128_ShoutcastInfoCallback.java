/*
 * Gets the outcome of a metadata load for one item. A loaded result is passed to
 * requestTrackInfoDisplay, and some errors remember the failing URL.
 */
package com.SolsaZa.Ilissa;

final class Audio117128_ShoutcastInfoCallback implements ItemListener {

	final Audio117128 activity;
	final AudioItem item;

	Audio117128_ShoutcastInfoCallback(Audio117128 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio117128.requestTrackInfoDisplay(activity, item, result);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		// Only these two codes store the URL in lastBadHtml; any other error is dropped.
		case MetadataLoadTask.ERROR_NO_PAGE:
		case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
