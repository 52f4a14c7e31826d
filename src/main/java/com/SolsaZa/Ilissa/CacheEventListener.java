package com.SolsaZa.Ilissa;

/**
 * Passes the status changes of the service's cache on as broadcasts.
 */
final class CacheEventListener implements CacheListener {
	final AudioCacheService service;

	CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromURI, CacheStatus status) {
		service.broadcastStatusChange(fromURI, status);
	}
}
