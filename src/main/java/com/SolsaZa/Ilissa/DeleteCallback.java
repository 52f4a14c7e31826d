package com.SolsaZa.Ilissa;

/**
 * After a DeleteTask: marks the entry as no longer cached and broadcasts DELETED, or the error.
 */
final class DeleteCallback {
	final AudioCacheService service;
	final String fromURI;
	final String destPath;

	DeleteCallback(AudioCacheService service, String fromURI, String destPath) {
		this.service = service;
		this.fromURI = fromURI;
		this.destPath = destPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setFlagged(fromURI, false);
			service.setStatus(fromURI, CacheStatus.READY);
			service.broadcastDeleted(fromURI, destPath);
		} else {
			service.broadcastErrorMessage(destPath, "Could not delete " + destPath);
		}
	}
}
