package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
		public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		final AudioCacheService service;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// successfully downloading the file
				String destPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromURI, destPath);
			}
	
			if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// successfully downloaded the file
				String destPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setFlagged(fromURI, true);
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(fromURI, destPath, autoplay);
			} else if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// couldn't download the file
				service.cache.setStatus(fromURI, CacheStatus.CANCELLED);
			} else if ("com.SolsaZa.Ilissa.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !service.cache.contains(fromURI)) {
					return;
				}
				// couldn't download the file
				service.cache.setStatus(fromURI, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
