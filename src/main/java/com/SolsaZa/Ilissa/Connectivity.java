/*
 * Answers whether an active network is connected; init() must run first, because isConnected()
 * uses the context it stores.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class Connectivity {
	private static Context context;

	static void init(Context c) {
		// Holds the application context, which outlives any one screen.
		context = c.getApplicationContext();
	}

	static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false.
		return info != null && info.isConnected();
	}
}
