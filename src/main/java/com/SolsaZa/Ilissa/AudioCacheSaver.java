/*
 * Runs on the IntentService worker thread. It takes the cache map from the intent's parcel extra,
 * writes it with writeTo into the app-private file, replacing what was there, and broadcasts
 * SAVED, or ERROR on any IOException, both with the file name.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map EXTRA_AUDIO_CACHE to the app-private file EXTRA_FILENAME
 * and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.SAVED";
		try {
			final DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				cache.writeTo(out);
			} finally {
				// Closed in finally, so a failed write still releases the file before ERROR is
				// sent.
				out.close();
			}
		} catch (IOException e) {
			action = "com.SolsaZa.Ilissa.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent done = new Intent(action);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(done);
	}
}
