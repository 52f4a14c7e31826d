/*
 * Connects the activity to the audio cache service and queues a load of the activity's cache file
 * on each connection. Disconnecting clears the bound flag and the activity's loader.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117128_CacheServiceConnection implements ServiceConnection {

	final Audio117128 activity;
	
	Audio117128_CacheServiceConnection(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		// Queued on every connect, so a rebind loads the same file again.
		activity.cacheService.queueLoad("Audio117128_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		Audio117128.clearLoader(activity);
	}

}
