/*
 * Runs downloads one at a time on the IntentService worker thread, copying the HTTP body of the
 * source URI into a temporary file beside the target path and renaming it into place only once the
 * whole body has arrived. Each outcome is sent as a broadcast in the default category carrying the
 * source URI and target path, with an error message or the autoplay flag added where it applies.
 * Cancels reach the worker through a synchronized set: onStartCommand marks a URI at once, the
 * worker checks the mark before connecting and after every read, and the cancel intent's own
 * queued turn clears any mark left over.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH in the background and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.SolsaZa.Ilissa.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.SolsaZa.Ilissa.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.SolsaZa.Ilissa.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.SolsaZa.Ilissa.FileDownloader.broadcast.ERROR";

	// the URIs whose queued or running downloads are to stop; added on the main thread, taken by the worker
	// or by the cancel's own turn in the queue
	private final Set<String> cancelledURIs = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel can't wait in the queue behind the download it cancels
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The mark is set on the main thread before the intent is queued, so a download that
			// is already running sees it at its next read.
			cancelledURIs.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every download queued before this cancel has been handled: a mark still here is stale
			cancelledURIs.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			return;
		}
		final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
		final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

		final File dest = new File(toPath);
		// An existing file is kept unless overwrite is set, and this check comes before the cancel
		// check, so a cancelled download of a file that exists is reported as ERROR, not
		// CANCELLED.
		if (dest.exists() && !overwrite) {
			broadcastError(fromURI, toPath, "File already exists: " + toPath);
			return;
		}
		// A cancel that arrived while this download waited in the queue stops it before any
		// connection is opened.
		if (cancelledURIs.remove(fromURI)) {
			broadcast(BROADCAST_CANCELLED, fromURI, toPath);
			return;
		}
		// The body is written to "<toPath>.tmp" first, so the target path never holds a partial
		// file.
		final File temp = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status other than 200, such as 206 or 404, ends the download with an ERROR that
			// names the code and the message.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromURI, toPath, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			// Only the media type before any parameters is compared, trimmed and lower-cased:
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg", so entries in the list only
			// match when they are written in lower case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcastError(fromURI, toPath, "Unacceptable content type: " + type);
				return;
			}
			// DOWNLOADING is sent only after the response has passed both the status and the type
			// checks.
			broadcast(BROADCAST_DOWNLOADING, fromURI, toPath);

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The mark is checked once for each read of at most 8192 bytes, so a cancel
					// takes effect within one buffer, and the partial temp file is removed.
					if (cancelledURIs.remove(fromURI)) {
						out.close();
						temp.delete();
						broadcast(BROADCAST_CANCELLED, fromURI, toPath);
						return;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// The old file is removed just before the rename, so the finished temp file can take
			// its name.
			if (overwrite) dest.delete();
			// When the rename fails, the temp file is dropped, and with overwrite set the old file
			// is already gone by then.
			if (!temp.renameTo(dest)) {
				temp.delete();
				broadcastError(fromURI, toPath, "Could not write " + toPath);
				return;
			}
			final Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
			downloaded.addCategory(Intent.CATEGORY_DEFAULT);
			downloaded.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
			downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			// Only the DOWNLOADED broadcast carries the autoplay flag from the request.
			downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
			sendBroadcast(downloaded);
		} catch (IOException e) {
			// Any I/O failure, from connecting through reading and writing, drops the temp file
			// and reports the exception text as the error message.
			temp.delete();
			broadcastError(fromURI, toPath, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void broadcast(String action, String fromURI, String toPath) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromURI, String toPath, String message) {
		final Intent error = new Intent(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
		error.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(error);
	}
}
