package com.SolsaZa.Ilissa;

/**
 * Passes the status changes of a freshly loaded cache on as broadcasts.
 */
final class LoaderCallback implements CacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoaderCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromURI, CacheStatus status) {
		// Each cache status change becomes a broadcast through the receiver's service.
		receiver.service.broadcastStatusChange(fromURI, status);
	}
}
