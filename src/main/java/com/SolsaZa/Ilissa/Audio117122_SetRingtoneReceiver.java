package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts sent by the ringtone service. */
public class Audio117122_SetRingtoneReceiver extends BroadcastReceiver {

	final Audio117122 activity;
	public Audio117122_SetRingtoneReceiver(Audio117122 audio) {
		
		super();
		activity = audio;
	}
	
	/**
	 * Both ringtone results are matched and need no UI change. Other actions are ignored as well.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		if ("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do
		}
		else if ("com.SolsaZa.Ilissa.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do
		}
	}
}
