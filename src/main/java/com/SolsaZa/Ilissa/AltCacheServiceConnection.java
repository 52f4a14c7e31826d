package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {

	final Audio117128 activity;
	
	AltCacheServiceConnection(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheRequested = true;
		activity.audioCacheService.loadCache("Audio117128_cache.dat");
		Audio117128.getAudioCacheMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.cacheRequested = false;
		activity.dismissCacheLearningAlert();
		Audio117128.getAudioCacheMode();
	}

}
