package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

	final Audio117127 activity;
	
	CacheServiceConnection2(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.queueLoad("Audio117127_cache.dat");
		Audio117127.getAudioCacheMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.cacheServiceBound = false;
		activity.listLoader = null;
		Audio117127.getAudioCacheMode();
	}

}
