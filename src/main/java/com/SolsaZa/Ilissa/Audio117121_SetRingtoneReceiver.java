package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts sent by the ringtone service. */
public class Audio117121_SetRingtoneReceiver extends BroadcastReceiver {

	final Audio117121 activity;

	public Audio117121_SetRingtoneReceiver(Audio117121 audio) {

		super();
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Both outcomes are received but change nothing on this screen. Any other action is
		// ignored as well.
		if ("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do
		}
		else if ("com.SolsaZa.Ilissa.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do
		}
	}
}
