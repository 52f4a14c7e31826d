/*
 * Broadcast receiver with an activity field; its onReceive ignores every broadcast.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117128_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio117128 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
