/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound
 * and queues a load of the activity's cache file. On disconnect it clears the bound flag and the
 * list loader.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117127_CacheServiceConnection implements ServiceConnection {

	final Audio117127 activity;
	
	Audio117127_CacheServiceConnection(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.queueLoad("Audio117127_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheServiceBound = false;
		// audioCacheService is not cleared, so null checks on it, like the sync task's, still pass
		// after the service goes away.
		activity.listLoader = null;
	}

}
