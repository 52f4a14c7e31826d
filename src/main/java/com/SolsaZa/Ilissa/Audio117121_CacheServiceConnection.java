/*
 * Follows the player screen's binding to the cache service. On connect it stores the service, sets
 * cacheServiceConnected and queues a load of "Audio117121_cache.dat". On disconnect it clears the
 * flag and calls clearPlaylistTask on the owner.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117121_CacheServiceConnection implements ServiceConnection {
    final Audio117121 owner;

    Audio117121_CacheServiceConnection(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.owner.cacheServiceConnected = false;
        Audio117121.clearPlaylistTask(this.owner);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.owner.cacheServiceConnected = true;
        // The load is queued only once cacheService is assigned, so it runs against the live
        // binding.
        this.owner.cacheService.queueLoad("Audio117121_cache.dat");
    }
}
