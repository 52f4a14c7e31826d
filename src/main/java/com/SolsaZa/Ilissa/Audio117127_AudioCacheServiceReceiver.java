/*
 * Receives audio cache service broadcasts but acts on none of them; no code here sets owner.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117127_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio117127 owner;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
