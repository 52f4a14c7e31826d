package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts sent by the audio cache service.
 */
public class Audio117122_AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio117122 activity;
	
	/**
	 * Cache broadcasts are received but ignored, and the activity field is never read.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
