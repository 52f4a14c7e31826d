package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	final AudioCacheService service;
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (loaded == null || !loaded.equals(service.loadingFileName)) return;

			service.cacheFileName = loaded;
			service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
			
			if (loaded.equals(service.pendingFileName)) {
				service.pendingFileName = "";
			}
			
			CacheListener callback = new LoaderCallback(this);
			service.cache.setListener(callback);

			service.broadcastLoaded(loaded);
			
			service.loading = false;  // done loading
			service.loadingFileName = "";				
			return;
		}
		
		if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (loaded == null || !loaded.equals(service.loadingFileName)) return;
			
			service.broadcastCancelled(loaded);
			
			service.loading = false;  // done loading
			service.loadingFileName = "";				
			return;				
		}
		
		if ("com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String loaded = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (loaded == null || !loaded.equals(service.loadingFileName)) return;
			
			service.broadcastError();
			
			service.loading = false;  // done loading
			service.loadingFileName = "";				
			return;				
		}
	}
}
