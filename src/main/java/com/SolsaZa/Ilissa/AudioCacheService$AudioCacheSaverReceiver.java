package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}
		final AudioCacheService service;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				// saved the file
	
				service.broadcastSaved(saved);
				
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
				return;				
			}
	
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				service.broadcastCancelled(saved);
				
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
				return;				
			}
			
			if ("com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saved = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (saved == null || !saved.equals(service.savingFileName)) return;
				
				service.broadcastError();
				
				service.saving = false;  // done saving
				service.savingFileName = "";				
				// continue loading if there was another
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
