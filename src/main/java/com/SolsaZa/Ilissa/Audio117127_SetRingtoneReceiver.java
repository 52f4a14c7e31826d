/*
 * Receives the ringtone service's result broadcasts and tells apart the RINGTONE_SET and ERROR
 * actions. Neither branch changes any state, and other actions fall through untouched.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117127_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio117127 owner;

	public Audio117127_SetRingtoneReceiver(Audio117127 owner) {
		this.owner = owner;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do here
		}
		else if ("com.SolsaZa.Ilissa.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do here
		}
	}
}
