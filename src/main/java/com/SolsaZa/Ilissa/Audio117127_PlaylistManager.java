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

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.SolsaZa.Ilissa.Audio117127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private volatile PlaylistFile playlistFile;

	private volatile PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static private Playlist currentPlaylist;

	private volatile boolean cancelled;

	public Audio117127_PlaylistManager()
	{
		super("Audio117127_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// A non-positive maximum age accepts a cached playlist of any age.
					final long age = now - playlistFile.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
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
		if (status != PlaylistStatus.SAVING)
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = TaskState.CANCELLED;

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
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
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

							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					final String currentPlaylistId = currentPlaylist.getId();

					final int filesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = intent.getBooleanExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if ("".equals(filename))
						saveAfterExpanding = false;

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					}
					else
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
							if (playlistExpander != null)
							{
								String[] sdCardFiles = resources.getStringArray(filesResId);
								String[] sdCardTitles = resources.getStringArray(titlesResId);
								String[] sdCardDescriptions = resources.getStringArray(descriptionsResId);
								String[] sdCardTrackTypes = resources.getStringArray(trackTypesResId);

								playlist = playlistExpander.setTracks(currentPlaylist.getTracks()).setRepeatMode(currentPlaylist.getRepeatMode()).setPlayOrder(currentPlaylist.getPlayOrder()).setCurrentPosition(currentPlaylist.getCurrentPosition()).addSdCardTracks(sdCardFiles, sdCardTitles, sdCardDescriptions, sdCardTrackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							Audio117127_PlaylistManager.currentPlaylist = playlist;
							i.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

							sendBroadcast(i);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio117127_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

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
					playlistFile.state = TaskState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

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

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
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
