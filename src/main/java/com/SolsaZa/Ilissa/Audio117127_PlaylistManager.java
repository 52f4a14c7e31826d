/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast and stores a PlaylistState in shared preferences, which
 * the static helpers read back for other components. A loaded or expanded playlist is kept in a
 * static field, and EXPAND builds on whatever that field holds, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is handled in onStartCommand on the main thread. There it raises a flag
 * and cancels the file job or builder that the worker may still be running.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio117127_PlaylistManager extends IntentService
{
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences are missing or no status has been written yet.
	 * Otherwise it returns the last value stored by setStatus, which may come from another
	 * instance of the service.
	 */
	static PlaylistState readStatus(ContextWrapper context)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.SolsaZa.Ilissa.Audio117127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistFile playlistFile;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Kept in memory next to the persisted copy, so broadcasts can send its name as the STATUS
	 * extra without reading preferences.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with callers through the
	 * static accessors.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Only the CANCEL path in onStartCommand sets this to true.
	 */
	private volatile boolean cancelled;

	public Audio117127_PlaylistManager()
	{
		super("Audio117127_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
	 * enough. In every other case it returns null and leaves the reason in status: STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the request
				// started, not after the read finishes.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// A non-positive maximum age accepts a cached playlist of any age.
					final long age = now - playlistFile.timestamp;
					// With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the
					// playlist is FRESH. A timestamp in the future gives a negative age, which is
					// STALE unless maxAge is non-positive.
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistState.FRESH);
					}
					else
						setStatus(PlaylistState.STALE);
				}
				else if (playlistFile.hasFailed())
					setStatus(PlaylistState.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}

		}

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}																										// onCreate

	@Override
	public void onDestroy()
	{
		// A file job is not marked cancelled while a save is running, so an interrupted save is
		// not reported as cancelled. The builder is cancelled whatever the status.
		if (status != PlaylistState.SAVING)
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = JobState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}																										// onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistState.LOADING);

				final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24*60*60*1000 = 86400000 ms.
				final long maxAge = intent.getLongExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns. A CANCEL that arrives
					// mid-load therefore gives CANCELLED_LOADING and discards any playlist that
					// was read.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is published before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The STATUS extra tells receivers why no playlist came back, for
							// example STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistState.EXPANDING);

				// This local snapshot hides the static field for the rest of this branch.
				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					final String currentPlaylistId = currentPlaylist.getId();

					// Each id names a string array resource that supplies one column of the new
					// track list.
					final int filesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = intent.getBooleanExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Saving after expansion happens only when a non-empty filename was supplied.
					if (filename == null || "".equals(filename))
						saveAfterExpanding = false;

					Playlist playlist = null;

					// A CANCEL that arrived before expansion began ends the request here, before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}
					else
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Description, repeat mode, play order and current index are
								// copied from the current playlist. Only the tracks come from the
								// resource arrays.
								playlist = playlistExpander.setDescription(currentPlaylist.getDescription()).setRepeatMode(currentPlaylist.getRepeatMode()).setPlayOrder(currentPlaylist.getPlayOrder()).setCurrentTrack(currentPlaylist.getCurrentIndex()).setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
					{
						setStatus(PlaylistState.EXPANDED);

						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							Audio117127_PlaylistManager.currentPlaylist = playlist;
							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

							sendBroadcast(i);
						}

						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistState.SAVING);

				final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(Audio117127_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can reach work the
	 * worker is still doing. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = JobState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. Invalid input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistState.SAVING);

			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);

				setStatus(PlaylistState.SAVED);

				Intent i = new Intent();
				i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is written both in memory and to preferences. commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistState status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.SolsaZa.Ilissa.Audio117127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so every caller sets the failure status
	 * first. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(i);
	}
}
