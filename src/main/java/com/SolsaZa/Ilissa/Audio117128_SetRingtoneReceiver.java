package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117128_SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio117128 activity;

	public Audio117128_SetRingtoneReceiver(Audio117128 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// Both ringtone results, set or error, leave the activity unchanged.
		if ("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// No feedback is shown for this broadcast.
		}
		else if ("com.SolsaZa.Ilissa.SetRingtoneService.ERROR".equals(action))
		{
			// No feedback is shown for this broadcast.
		}
	}
}
