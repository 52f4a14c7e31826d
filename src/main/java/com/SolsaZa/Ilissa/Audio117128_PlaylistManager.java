/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * outcomes through broadcasts and through a status name stored in shared preferences. A LOAD reads
 * a saved file and keeps it only if it is recent enough. An EXPAND rebuilds the shared current
 * playlist with track titles, descriptions and types from four resource string arrays, and can
 * save it afterwards. A SAVE writes the current playlist to a file. The static current playlist is
 * the hand-off point: LOAD and EXPAND replace it before announcing success, and EXPAND and SAVE
 * read from it, while the static status helpers let other components poll progress.
 */
package com.SolsaZa.Ilissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio117128_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setPlaylist; it is the
     * only source an EXPAND or SAVE request works from, so it must be set before either is sent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread; status also supplies the STATUS extra of each error broadcast.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile PlaylistFile fileStore = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND branches;
     * nothing shown here sets it back to false.
     */
    private volatile boolean cancelled = false;


    public Audio117128_PlaylistManager()
    {
        super("Audio117128_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null on every path except a fresh, successful read, and leaves fileStore pointing at
     * the job so cancellation checks can see it. A cancelled job returns null without changing the
     * status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        long fileAge = 0;

        fileStore = new PlaylistFile();
        if (fileStore != null)
        {
            try
            {
                // The time is taken before the load, so a slow read does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);

                if ((fileStore.isCancelled()) || (fileStore.hasFailed()))
                {
                    // Nothing to read
                    if (fileStore.hasFailed())
                    {
                        setStatus(PlaylistState.ERROR_LOADING);
                    }
                }
                else
                {
                    // Age is the start time minus the stored timestamp, so both must be in the
                    // same units as System.currentTimeMillis. With the default limit of 86400000
                    // ms, a file stamped 90000000 ms earlier is STALE, and one stamped in the
                    // future (negative age) is STALE too; a limit of zero or less turns the age
                    // check off.
                    fileAge = now - fileStore.timestamp;
                    if ( (maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
                    {
                        setStatus(PlaylistState.STALE);
                    }
                    else
                    {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistState.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from preferences rather than the field, so any context can check progress.
     * Returns UNKNOWN when nothing has been stored; a stored string that names no constant makes
     * valueOf throw.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper)
    {
        PlaylistState state = PlaylistState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.SolsaZa.Ilissa.Audio117128.PlaylistManager", MODE_PRIVATE);

        if ( (prefs != null) && (prefs.contains("STATUS")) )
        {
            state =
                    PlaylistState.valueOf(prefs.getString(
                            "STATUS",
                            PlaylistState.UNKNOWN.name()) );
        }

        return state;
    }

    static void setPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from the save.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
        boolean saved = false;

        if ((p != null) && ( (fileName != null) && (!"".equals(fileName)) ))
        {
            setStatus(PlaylistState.SAVING);

            fileStore = new PlaylistFile(p);
            if (fileStore != null)
            {
                try
                {
                    fileStore.save(this, fileName);
                    saved = true;

                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistState.SAVED);

                    // Notify whoever was waiting
                    Intent notification = new Intent();
                    notification.setAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notification);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus as soon as this
     * returns; every state change goes through here so the field and the stored value stay in
     * step.
     */
    private void setStatus(PlaylistState state)
    {
        status = state;

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.SolsaZa.Ilissa.Audio117128.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        "STATUS",
                        state.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the STATUS extra from the current field, so callers set the error status first and
     * then call this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        // Report the current error status
        Intent broadcast = new Intent();
        broadcast.setAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These checks read the stored status, so they reflect the last request handled even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistState status = readStatus(context);

        return (status == PlaylistState.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistState status = readStatus(context);

        return ((status == PlaylistState.LOADING) || (status == PlaylistState.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistState status = readStatus(context);

        return ((status == PlaylistState.SAVING) || (status == PlaylistState.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish so the file is not left half written; any other pending
     * or running file job is marked cancelled. A running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel the file task if we're in the middle of saving the playlist
        if (status != PlaylistState.SAVING)
        {
            if ( (fileStore != null) &&
                 ((fileStore.isPending()) || (fileStore.isRunning())) )
            {
                fileStore.state = JobState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each intent is handled on the worker thread after earlier ones finish; the branches are
     * chosen by the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String playlistId = null;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.LOAD".equals(action))
            {
                // We're in LOADING state
                setStatus(PlaylistState.LOADING);

                final String fileName = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ( (fileName != null) && (!"".equals(fileName)) )
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The cancellation check also looks at a builder left over from an earlier
                    // EXPAND request, because expander is kept between requests.
                    if ( cancelled ||
                        ( (fileStore != null) && fileStore.isCancelled() ) ||
                        ( (expander != null) && expander.isCancelled() ) )
                    {
                        // Cancelled
                        setStatus(PlaylistState.CANCELLED_LOADING);

                        // Notify anyone waiting for playlist
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        // Playlist was retrieved

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one. The FRESH
                            // status was already set in loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }

                    }
                    else
                    {
                        // Playlist not retrieved, for reasons that should have already been reported (and thus have a status)
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, tells receivers why no playlist came back.
                        broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);

                    }
                }
                else
                {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.EXPAND".equals(action))
            {
                // We're in EXPANDING state
                setStatus(PlaylistState.EXPANDING);

                // Expansion starts from the shared playlist; if none has been loaded or set, the
                // request ends with ERROR_EXPANDING and no playlist ID.
                Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (originalPlaylist != null)
                {
                    playlistId = originalPlaylist.getId();

                    // Retrieve the file, etc. to be used
                    int filesId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME");
                    // A save is done afterwards only when a non-empty file name is given and the
                    // flag is true.
                    final boolean saveAfterExpanding =
                            (fileName != null) && (!"".equals(fileName)) &&
                            (intent.getBooleanExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        // Cancelled
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder copies the original ID, name, description, repeat mode,
                            // play order and current index; only the tracks come from the resource
                            // arrays.
                            expander = new PlaylistBuilder(originalPlaylist.getId(), originalPlaylist.getName());

                            if (expander != null)
                            {
                                // Expand filenames to titles, descriptions and type
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                // The four arrays are passed side by side, so the entry at one
                                // index in each array describes the same track.
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                playlist = expander.setDescription(originalPlaylist.getDescription()).
                                        setRepeatMode(originalPlaylist.getRepeatMode()).
                                        setPlayOrder(originalPlaylist.getPlayOrder()).
                                        setCurrentTrack(originalPlaylist.getCurrentIndex()).
                                        setTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A CANCEL that arrives while the build runs cancels the builder, and that is
                    // caught here rather than by the earlier flag check.
                    if ( (expander != null) && (expander.isCancelled()) )
                    {
                        // Cancelled
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistState.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.SAVE".equals(action))
            {
                // We're in SAVING state
                setStatus(PlaylistState.SAVING);

                // savePlaylist sets SAVING again and handles a null current playlist or a missing
                // file name by reporting ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * CANCEL takes effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( (intent != null) && ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
        {
            cancelled = true;

            if (fileStore != null)
            {
                fileStore.state = JobState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf ends the service; onDestroy then repeats the cancellation of any job that
            // is still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; the CANCEL branch in onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
