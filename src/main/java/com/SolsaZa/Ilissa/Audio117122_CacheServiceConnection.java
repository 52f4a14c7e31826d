/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound
 * and queues a load of the activity's cache file. On disconnect it clears the flag and the
 * reference.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117122_CacheServiceConnection implements ServiceConnection {
    final Audio117122 activity;

    Audio117122_CacheServiceConnection(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The field has to be set first, because queueLoad below is called through it.
        activity.cacheService = (AudioCacheService)
         ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.queueLoad("Audio117122_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        // With the reference cleared, code that checks cacheService for null, such as the cache
        // sync task, skips its cache work until the service reconnects.
        activity.cacheService = null;
    }
}
