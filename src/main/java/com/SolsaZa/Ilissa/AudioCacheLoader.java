package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file EXTRA_FILENAME and broadcasts
 * LOADED with the map (a missing file gives an empty map) or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = new AudioCacheMap();
		String action = "com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.LOADED";
		try {
			final DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				cache.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// no cache saved yet: an empty one
		} catch (IOException e) {
			action = "com.SolsaZa.Ilissa.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent done = new Intent(action);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		if (action.endsWith("LOADED")) done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(done);
	}
}
