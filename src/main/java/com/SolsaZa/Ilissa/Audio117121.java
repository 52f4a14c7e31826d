/*
 * Runs a track-list screen that shows the tracks of a playlist, drives playback through a bound
 * AudioService, and offers per-track actions such as setting ringtones, sharing, caching and
 * showing track details. onCreate either builds the playlist from resource arrays or asks
 * Audio117121_PlaylistManager to load or expand one, and populateList attaches it to the list.
 * onStart binds the audio service and registers three broadcast receivers, and onStop undoes both
 * and saves an expandable playlist. User actions mostly become Intents started on the audio
 * service or cache service, while shuffle and repeat modes persist in one shared preferences file.
 * The track-details flow runs from the context menu to pendingItem, then progress dialog 3 and a
 * loader task, then postTrackInfo and the info dialog 2. Package-private fields and static helpers
 * let the separate listener, receiver and runnable classes built here read and change this
 * activity's state.
 */
package com.SolsaZa.Ilissa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat controls that
 * onCreate wires up, so onClick must handle every one of those view ids.
 */
public class Audio117121 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the activity, and used once per onCreate to resolve the
     * "classic" style for the action bar setup.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Holds the last URI recorded as giving unusable stream metadata. isNewHtml compares against
     * it, and it is saved and restored under the key "LastBad7Html". It is volatile, so a value
     * written on another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The activity's own playlist, which stays null until it is built in onCreate or delivered by
     * the playlist manager. It can be a different object from the audio service's playlist, and
     * the two are compared with isSamePlaylist or matches.
     */
    Playlist playlist;
    /**
     * Decides whether the track list comes through the playlist manager service. It is kept across
     * recreation and controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Holds the list view's saved scroll state from onRestoreInstanceState until onResume applies
     * it once and clears it.
     */
    private Parcelable listState;
    /**
     * Added to raw list positions to turn them into playlist indexes in onListItemClick,
     * onCreateContextMenu and onContextItemSelected.
     */
    private int listOffset;
    /**
     * A value of -1 means the theme has not been resolved yet, and onCreate fills it from
     * ActionBarHelper only in that case.
     */
    int themeIndex = -1;
    /**
     * True while the track info dialog (id 2) should show its contents. onPrepareDialog fills the
     * dialog only when this is set, and the value survives recreation through the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description inside the track info dialog. It is captured in
     * onSaveInstanceState and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and shown by onPrepareDialog, where each
     * empty or null one hides its row. They are saved and restored with the instance state so the
     * dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true when the framework asks to retain non-configuration state, and reset to false in
     * every onPause.
     */
    private boolean retainingConfig;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotal;
    TextView timeCurrent;
    SeekBar seekBar;
    /**
     * Cleared through clearPlaylistTask, which returns null so the caller can use the call in an
     * assignment.
     */
    LoadTask playlistTask;

    /**
     * Just the track title currently playing.
     */
    String statusText;

    /**
     * Which stream type should be used when playing.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Preallocated toaster message.
     */
    private Toast toast = null;

    /**
     * The audio service.
     */
    AudioService audioService;

    /**
     * Stays null until the cache service connection attaches it. Cache actions in the context menu
     * fall back to starting AudioCacheService with an Intent while it is null.
     */
    AudioCacheService cacheService;

    /**
     * Whether the cache service is connected.
     */
    boolean cacheServiceConnected;

    /**
     * The audio service connection.
     */
    private ServiceConnection audioConnection = new Audio117121_AudioServiceConnection(this);

    /**
     * The cache service connection.
     */
    private ServiceConnection cacheConnection = new Audio117121_CacheServiceConnection(this);

    /**
     * Used to determine whether service is connected.
     */
    boolean serviceConnected = false;

    /**
     * True if we're waiting for service binding to complete.
     */
    private boolean bindRequested = false;

    /**
     * True on a fresh launch, so the first track may be started once the
     * list has been populated.
     */
    boolean needsInitialSeek;

    /**
     * Used to receive audio service broadcasts.
     */
    private Audio117121_AudioServiceReceiver audioReceiver;

    /**
     * Used to receive ringtone setter broadcasts.
     */
    private Audio117121_SetRingtoneReceiver ringtoneReceiver;

    /**
     * Used to receive playlist manager broadcasts.
     */
    private Audio117121_PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether track can be set as ringtone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Whether track can be set as notification sound.
     */
    private boolean notificationEnabled = true;

    /**
     * Whether track can be set as alarm sound.
     */
    private boolean alarmEnabled = true;

    /**
     * Whether track can be shared.
     */
    private boolean shareEnabled = true;

    /**
     * Whether list data can be shared in menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The refresh menu item, used to show the progress indicator.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to start progress when action will be ready later.
     */
    private boolean progressPending;

    /**
     * Whether menu should contain refresh button.
     */
    private boolean needRefresh;

    /**
     * Background task that is cancelled when the activity stops.
     */
    private Audio117121_CacheSyncTask cacheSyncTask;

    /**
     * Used for loading metadata either locally or from the web.
     */
    LoadTask metadataLoader;

    /**
     * A track we tried to get info for.
     */
    AudioItem pendingItem;

    /**
     * Package-level flag with no reads or writes in this class; the helper classes reach it
     * directly.
     */
    boolean timeHidden = false;

    /**
     * Used for scheduling thread events.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation; it is left at -1 if no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * Makes the current time text blink.
     */
    PlaybackControls timeBlinker = new PlaybackControls(new Audio117121_TimeBlinkRunnable(this));

    /**
     * Keeps the seek bar up to date while playing.
     */
    Runnable progressRunnable = new Audio117121_SeekBarUpdater(this);

    /**
     * Static entry point so helper classes can format times the same way updateSeekBar does.
     */
    static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the "listening to" text for one item. With a title, present artist, album and year
     * are appended in brackets with commas, so title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". Without a title the URI is used alone, with no metadata. A null item, or one
     * with neither title nor URI, returns an unformatted empty string, so callers can test for
     * length 0 and pick their own fallback.
     */
    private String nowPlayingText(AudioItem item)
    {
        String songText = "";

        if (item != null)
        {
            songText = item.getTitle();
            if (songText == null || songText.length() <= 0)
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                {
                    songText = item.getUri();
                }
                else
                {
                    songText = "";
                }
            }
            else
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Adds the brackets only when at least one of the three parts is present, so a
                // bare title yields just "Song".
                if (haveArtist || haveAlbum || haveYear)
                {
                    songText += " (";
                    if (haveArtist)
                    {
                        songText += artist;
                        if (haveAlbum)
                        {
                            songText += ", " + album;
                        }
                        if (haveYear)
                        {
                            songText += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        songText += album;
                        if (haveYear)
                        {
                            songText += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        songText += year;
                    }
                    songText += ")";
                }
                // The URI is appended only in the titled branch. A title-less item already uses
                // the URI as its whole text.
                if (item.showsUri())
                {
                    if (songText.length() > 0)
                    {
                        songText += " ";
                    }
                    songText += item.getUri();
                }
            }
        }

        // Only non-empty text goes through the listening_to format string, which keeps the empty
        // case distinguishable for callers.
        return songText.length() > 0 ? getString(R.string.listening_to, songText) : songText;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and, for ringtones only, that the device
     * has telephony. Each failed check shows a long toast naming the sound type where relevant,
     * and only a track that passes all of them is handed to SetRingtoneService. The type must be
     * one of the three RingtoneManager types, because getSoundTypeName throws for any other value.
     */
    private void setSound(int index, int type)
    {
        // Only try if external storage is available
        String diskState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(diskState))
        {
            // Only works if we have a playlist (should always be true if
            // context menu is available)
            if (playlist != null)
            {
                // Get selected item
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // Can't set ringtone/sound for a live stream
                    if (item.getType().isLiveStream())
                    {
                        Toast
                            .makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Can't set ringtone on wifi phone
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Let the service set the sound
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item itself, the playlist folder and the
                            // sound type as extras, so it can locate the file on its own.
                            serviceIntent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER", playlist
                                .getFolder());
                            serviceIntent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Triggers load of playlist using manager service.
     * 
     * @param maxAgeMillis maximum age of saved track list before triggering
     *        refresh
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Callers pass 86400000 ms, which is 24 hours, for normal loads, and 0 when onCreate is
        // restoring track info. The same file name is used by savePlaylist and expandPlaylist, so
        // all three refer to one saved list.
        Intent serviceIntent = new Intent(
            "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.LOAD",
            null,
            this,
            Audio117121_PlaylistManager.class);
        serviceIntent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
            "Audio117121_playlist.json");
        serviceIntent
            .putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Loads track list and assigns it to list view. On the first time an
     * activity is created we set the currently playing track.
     * 
     * @param lv the list view
     */
    private void populateList(ListView lv)
    {
        if (lv != null)
        {
            // Populate list from playlist
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio117121));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are the activity-private preferences, separate from the shared
            // "com.SolsaZa.Ilissa.AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences history = getPreferences(Context.MODE_PRIVATE);
            if (history != null)
            {
                // Keys missing on first run default to index 0 and offset 0, which shows the top
                // of the list.
                int index = history.getInt("listIndex", 0);
                int top = history.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Start playing first track
            if (needsInitialSeek && playlist != null && audioService != null)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts playback only if the service is stopped, or is paused on a different
                // playlist. A service already playing, or paused on this same list, is left
                // untouched, so reopening the screen does not restart the user's audio.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
                // Cleared after the first check so later repopulations, such as after a playlist
                // reload, never restart playback.
                needsInitialSeek = false;
            }
        }
    }

    /**
     * Static access to populateList for the helper classes, which cannot call the private method.
     */
    static void refreshList(Audio117121 audio, ListView lv)
    {
        audio.populateList(lv);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    static void fillTrackInfo(Audio117121 audio, AudioItem item, LoadResult result)
    {
        if (result != null && result != LoadResult.empty())
        {
            // Uses the platform line separator so each status line and the title gap break in the
            // TextView.
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                audio.trackInfoTitle = item.getTitle() + newLine + newLine + result.getSongTitle();
            }
            else
            {
                audio.trackInfoTitle = item.getTitle();
            }
            audio.trackInfoShoutcast =
                (result.getStreamStatus() != 0
                    ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline))
                    + newLine
                    + audio.getString(R.string.metadata_current_listeners,
                        result.getCurrentListeners(),
                        result.getUniqueListeners())
                    + newLine
                    + audio.getString(R.string.metadata_peak_listeners,
                        result.getPeakListeners())
                    + newLine
                    + audio.getString(R.string.metadata_max_listeners,
                        result.getMaxListeners())
                    + newLine
                    + audio.getString(R.string.metadata_bitrate,
                        result.getBitrate());
        }
        else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the loader and pendingItem first, so a state save after this point no longer records
     * a fetch in progress. The display work is then posted through the handler instead of run in
     * place, so it runs later on the handler's looper thread.
     */
    private void postTrackInfo(AudioItem item, LoadResult result)
    {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Audio117121_ShoutcastInfoRunnable(this, item, result));
        }
    }

    /**
     * Any mode other than SHUFFLE, including the default branch, shows the "off" icon. Nothing
     * happens if the indicator view is not in the layout.
     */
    private void updateShuffleIndicator(PlayOrder mode)
    {
        ImageView indicatorView =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist first, reshuffling it when the mode is SHUFFLE,
     * and then to the service's playlist. The chosen mode is saved under "PLAYLIST_MODE" in the
     * shared preferences, which is where getPlaylistMode reads it from. A toast appears only for a
     * non-empty message; the options menu passes null, so it changes the mode silently.
     */
    private void setPlaylistMode(PlayOrder mode, String message)
    {
        // Set the mode in the activity's playlist and make sure it's shuffled
        // if new mode is shuffle
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set the mode in the service's playlist
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.setPlayOrder(mode);

            // Shuffle it too if it isn't in the same order as this activity's
            // playlist
            if (mode == PlayOrder.SHUFFLE)
            {
                // The service copy is reshuffled only if its order differs from the activity's, or
                // if the activity has no playlist. A service list already in the same shuffled
                // order as the one on screen keeps that order.
                if (playlist != null ? !p.hasSameOrder(playlist) : true)
                {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences history =
            getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (history != null)
        {
            SharedPreferences.Editor historyEdit = history.edit();
            if (historyEdit != null)
            {
                historyEdit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                historyEdit.commit();
            }
        }

        // Notify the user, if desired
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Maps each RepeatMode to its icon, and falls back to the "off" icon for any other value.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicatorView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist separately, each only if
     * present. It then updates the icon, persists the mode under "REPEAT_MODE" and toasts only for
     * a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences history =
            getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (history != null)
        {
            SharedPreferences.Editor historyEdit = history.edit();
            if (historyEdit != null)
            {
                historyEdit.putString("REPEAT_MODE", mode.name());
                historyEdit.commit();
            }
        }

        // Notify the user, maybe
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The requested state is combined with isPlaying(), so if the service is playing a different
     * playlist this screen still shows the play button. Both buttons are looked up lazily and
     * cached, and exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed to true, so callers always treat caching as available.
     */
    static boolean cachingEnabled()
    {
        return true;
    }

    /**
     * Whether the cache service has a downloaded file for the given URI.
     */
    static boolean isCached(Audio117121 audio, String uri)
    {
        return audio.cacheService != null && uri != null && uri.length() > 0
            && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null string is never new. Otherwise the string is new unless it equals lastBadHtml, so
     * while lastBadHtml is null every non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Expects the list adapter to be set, because the item is read from the adapter at the same
     * position that becomes the playlist's current index. The activity's playlist is handed to the
     * service, prepared and started at pos with auto-resume off. If the service is not yet bound,
     * the same play Intent is also used to bind, and the seek bar then refreshes once the
     * connection is made.
     */
    private void playTrack(int pos)
    {
        // Start new playback
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        AudioItem nextItem = (AudioItem)getListAdapter().getItem(pos);
        if (nextItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.preparePlaylist();
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            playIntent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", pos);
            this.startService(playIntent);

            // Force updating of title view
            trackTitleView = null;

            // Bind to the service if it isn't connected, otherwise refresh
            // the seek bar
            if (!serviceConnected)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Static access to postTrackInfo for the loader callbacks built in onPrepareDialog.
     */
    static void requestTrackInfoDisplay(Audio117121 audio, AudioItem item, LoadResult result)
    {
        audio.postTrackInfo(item, result);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state.
     */
    static void syncServicePlaylist(Audio117121 audio, Playlist newPlaylist)
    {
        if (audio.audioService != null && newPlaylist != null)
        {
            Playlist current = audio.audioService.getPlaylist();
            if (current != null)
            {
                // When the service list matches the activity's, the index search is skipped and
                // only the player state is carried over.
                if (!current.matches(audio.playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areEqual(current.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            // The URI lookup is the fallback for a track that exists in the new
                            // list as a different object with the same address.
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, from an unknown or null current item, leaves newPlaylist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.preparePlaylist();
        }
    }

    /**
     * Static access to updatePlayPauseButtons for the service receiver and connection classes.
     */
    static void showPlayingState(Audio117121 audio, boolean isPlaying)
    {
        audio.updatePlayPauseButtons(isPlaying);
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the previous text. Rapid
     * shuffle or repeat taps therefore do not queue up a series of toasts. Null or empty messages
     * are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fixed to false, so metadata logging is always off.
     */
    static boolean metadataLoggingEnabled()
    {
        return false;
    }

    /**
     * Static access to isNewHtml for code outside the instance.
     */
    static boolean isUnseenHtml(Audio117121 audio, String html)
    {
        return audio.isNewHtml(html);
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other type throws
     * IllegalArgumentException; setSound is reached only with the three constants from
     * onContextItemSelected.
     */
    private String getSoundTypeName(int type)
    {
        String result = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Looks the view up once and caches it; if the layout has no total-time view, nothing is set.
     */
    private void setTimeTotal(String time)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(time);
        }
    }

    /**
     * Fixed to true, so the track-info feature is always on.
     */
    static boolean trackInfoEnabled()
    {
        return true;
    }

    /**
     * Resets the saved scroll offset and returns 0 so the caller can use the call as a value.
     */
    static int resetTrackInfoScroll(Audio117121 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Package-visible so the blink and seek-bar helpers can update the current time label, which
     * is looked up lazily and cached.
     */
    final void setTimeCurrent(String time)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(time);
        }
    }

    /**
     * Fixed to false, so track-info logging is always off.
     */
    static boolean trackInfoLoggingEnabled()
    {
        return false;
    }

    /**
     * Clears the pending item and returns null for use in an assignment.
     */
    static AudioItem clearPendingItem(Audio117121 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    final void expandPlaylist()
    {
        // Tell playlist manager to expand playlist
        Intent serviceIntent = new Intent(
            "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio117121_PlaylistManager.class);
        Playlist newPlaylist =
            new PlaylistBuilder(this)
                .setPath("Audio117121/playlist_572723_605300_117121")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        if (newPlaylist != null)
        {
            // The playlist is registered before the Intent is sent, so it is already in place when
            // the service handles the request.
            Audio117121_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Parameters
            serviceIntent
                .putExtra(
                    "com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio117121_track_files);
            serviceIntent
                .putExtra(
                    "com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio117121_track_titles);
            serviceIntent
                .putExtra(
                    "com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio117121_track_descriptions);
            serviceIntent
                .putExtra(
                    "com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio117121_track_types);
            serviceIntent
                .putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
                    "Audio117121_playlist.json");
            serviceIntent.putExtra(
                "com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            this.startService(serviceIntent);
            showProgressIndicator();
        }
        else
        {
            // If no playlist could be built, the current list is at least redrawn so the screen is
            // not left empty.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();

            // Make sure original playlist is populated
            populateList(getListView());
        }
    }

    /**
     * Keeps the text in statusText as well as the view, so onSaveInstanceState can restore the
     * title after recreation.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Clears the loader reference and returns null for use in an assignment.
     */
    static LoadTask clearMetadataLoader(Audio117121 audio)
    {
        audio.metadataLoader = null;
        return null;
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences and defaults to OFF when nothing has been
     * saved. The playlist, then the service, then OFF are consulted only while mode is still null.
     * A stored string that names no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences history =
            getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (history != null)
        {
            mode =
                RepeatMode.valueOf(history.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode but for "PLAYLIST_MODE", defaulting to SEQUENTIAL. A stored
     * name that is not a PlayOrder constant throws from valueOf.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder mode = null;
        SharedPreferences history =
            getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (history != null)
        {
            mode =
                PlayOrder.valueOf(history.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlayOrder();
            }
            else
            {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top, with offset 0 when the list has
     * no children, so populateList can restore the exact scroll. For example, row 7 with its top
     * 30 px above the edge is stored as 7 and -30. When a playlist exists, its player state name
     * and current index are saved too.
     */
    private void savePosition()
    {
        // Save current list position
        ListView listView = getListView();
        int firstPos = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        int firstTop = first == null ? 0 : first.getTop();
        SharedPreferences history = getPreferences(Context.MODE_PRIVATE);
        if (history != null)
        {
            SharedPreferences.Editor editor = history.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstPos);
                editor.putInt("listTop", firstTop);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, whether it is playing, paused or
     * stopped; it does not check actual playback.
     */
    final boolean isPlaying()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until both the blinker and the time view exist. It makes the time visible again
     * after the blinker stops.
     */
    static void stopTimeBlink(Audio117121 audio)
    {
        if (audio.timeBlinker != null && audio.timeCurrent != null)
        {
            audio.timeBlinker.stop();
            audio.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text share Intent. With a prepared service it uses the service's now-playing
     * text, ignoring the no_track placeholder, and appends the URI when the current item shows it.
     * Without one it formats the activity playlist's current item through nowPlayingText. If both
     * give nothing, the text becomes "listening to" plus the app title, so the shared text is
     * never empty.
     */
    private Intent createShareIntent()
    {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared())
        {
            String title = audioService.getNowPlayingText();
            if (title != null &&
                title.length() > 0 &&
                !title.equals(getString(R.string.no_track)))
            {
                nowPlaying = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.showsUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
        }
        else
        {
            if (playlist != null)
            {
                int trackIndex = playlist.getCurrentIndex();
                // An index of -1 means no current track, so the text stays empty and the app-title
                // fallback is used.
                if (trackIndex != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(item);
                }
            }
        }
        if (nowPlaying.length() == 0)
        {
            nowPlaying =
                getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, themeIndex));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }

    /**
     * If the options menu has not been created yet, the request is remembered in progressPending,
     * and onCreateOptionsMenu shows the spinner once the refresh item exists.
     */
    private void showProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Zeroes the seek bar and current-time label, finding the seek bar first if it is not cached.
     */
    static void resetSeekBar(Audio117121 audio)
    {
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        audio.setTimeCurrent("0:00");
    }

    /**
     * Removes the spinner from the refresh item if it exists and cancels any pending request.
     */
    final void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the cached field. The bar is
     * enabled only when the service holds this activity's playlist. When the service is prepared,
     * max becomes the duration and progress the position, and a position or duration of -1 shows
     * "0:00". The listener is attached again and the play/pause buttons are refreshed on every
     * enabled pass.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Refreshes the title only when the cached view was dropped, which happens
                    // after playTrack or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    // Keep updating seekbar
                    if (audioService.isPlaying())
                    {
                        // Schedules progressRunnable one second later, only while the service is
                        // actually playing, so the bar advances roughly once a second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio117121_SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager service to save the playlist.
     */
    final void savePlaylist()
    {
        // Save playlist
        Intent serviceIntent = new Intent(
            "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.SAVE",
            null,
            this,
            Audio117121_PlaylistManager.class);
        serviceIntent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
            "Audio117121_playlist.json");
        Audio117121_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    /**
     * Starts the blinker if it exists; stopTimeBlink is the matching call that ends it and
     * restores the label.
     */
    static void startTimeBlink(Audio117121 audio)
    {
        if (audio.timeBlinker != null)
        {
            audio.timeBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the persisted modes rather than from the playlist objects.
     */
    static void refreshIndicators(Audio117121 audio)
    {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Static access to playTrack at index 0, with the same adapter precondition.
     */
    static void playFirstTrack(Audio117121 audio)
    {
        audio.playTrack(0);
    }

    /**
     * Clears the fresh-launch auto-start and returns false for use in an assignment.
     */
    static boolean clearInitialSeek(Audio117121 audio)
    {
        audio.needsInitialSeek = false;
        return false;
    }

    /**
     * Clears the playlist task and returns null for use in an assignment.
     */
    static LoadTask clearPlaylistTask(Audio117121 audio)
    {
        audio.playlistTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The helper is told first, then the default handling runs.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control views registered in onCreate. Play hands the activity playlist to the
     * service and starts its current index, or 0 with no playlist, with player type 0. Pause and
     * stop only send the matching actions to the service. Previous and next go to the service only
     * when it holds this playlist; otherwise they just move this playlist's cursor and redraw the
     * list, without starting playback. Unknown views are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Start new playback
                        audioService.setPlaylist(playlist);
                        audioService.preparePlaylist();
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        playIntent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE",
                            0);
                        this.startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isPlaying() being true also means audioService is non-null, so the service
                    // actions below cannot see a null service.
                    if (isPlaying())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Moves only the local current index, and the adapter refresh shows
                            // the new selection in the list.
                            playlist.previous();
                            BaseAdapter adapter =
                                (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaying())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(AdvanceReason.MANUAL);
                            BaseAdapter adapter =
                                (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // Shuffle icon clicked: change the state
                    PlayOrder shuffleMode = getPlaylistMode();
                    // Toggles between the two orders; any stored order other than SEQUENTIAL
                    // switches back to SEQUENTIAL.
                    if (shuffleMode == PlayOrder.SEQUENTIAL)
                    {
                        setPlaylistMode(
                            PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(
                            PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat icon clicked: change the state
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // This is an unknown view
                    break;
            }
        }
    }

    /**
     * Each item's id is the raw list position and its group id is the action: 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 rewinds and 19 deletes the cached copy. An id of -1 and unknown groups go to
     * the superclass. A known group returns true even when its feature flag skipped the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = false;

        // If it's -1, skip it, it's probably the header
        int pos = item.getItemId();
        if (pos != -1)
        {
            // The menu item id is the list position; the group id tells
            // which action was chosen
            pos = listOffset + pos;
            result = true;
            switch (item.getGroupId())
            {
                case 1:
                    // Set as Ringtone
                    if (ringtoneEnabled)
                    {
                        setSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    // Set as Notification sound
                    if (notificationEnabled)
                    {
                        setSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    // Set as Alarm sound
                    if (alarmEnabled)
                    {
                        setSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Share Item
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            // The item's own description is shared, not the service's, with the
                            // app title as the fallback when nowPlayingText is empty.
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null)
                            {
                                String trackText = nowPlayingText(audioItem);
                                if (trackText.length() == 0)
                                {
                                    trackText =
                                        getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this,
                                                themeIndex));
                                }
                                intent =
                                    new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    trackText);
                            }
                            else
                            {
                                Toast
                                    .makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Get info about track
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Recording the item before showDialog(3) matters, because
                            // onPrepareDialog for the progress dialog reads pendingItem to choose
                            // and start the loader.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download & Play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Only cacheable, non-live items are downloaded. The direct call's last
                        // argument and the Intent's AUTOPLAY extra both say whether playback
                        // starts when the download ends: true here, false for "Download & Keep".
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                // Without a bound cache service the request goes through an
                                // Intent, which can start the service by itself.
                                Intent cacheIntent =
                                    new Intent(
                                        "com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI",
                                    audioItem.getUri());
                                cacheIntent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download & Keep
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent cacheIntent =
                                    new Intent(
                                        "com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI",
                                    audioItem.getUri());
                                cacheIntent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel caching
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    // Play
                    playTrack(pos);
                    break;
                case 15:
                    // Stream
                    playTrack(pos);
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and rewind act on the service only when it holds this
                        // playlist and pos is its current track, so they never touch a different
                        // track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind to the start
                    if (audioService != null && playlist != null)
                    {
                        // chg records whether anything was reset. For the current track the
                        // service seeks to 0 and any cached progress is zeroed. For another track
                        // only the cached progress is zeroed, which needs the cache service. The
                        // list is redrawn only if something changed.
                        boolean chg = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(pos),
                                    0);
                            }
                            chg = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(pos),
                                    0);
                                chg = true;
                            }
                        }
                        if (chg)
                        {
                            BaseAdapter adapter =
                                (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Deletes the cached file directly when the service is bound,
                            // otherwise through a DELETE Intent carrying the URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.getUri());
                            }
                            else
                            {
                                Intent cacheIntent =
                                    new Intent(
                                        "com.SolsaZa.Ilissa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI",
                                    audioItem.getUri());
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown context menu item
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the control bar, wires the listeners, themes the action bar and sets the
     * background. It then restores saved fields and obtains the playlist. needsInitialSeek is true
     * only when there is no saved state, so auto-start happens on a fresh launch alone. The
     * playlist step is skipped while the manager is already loading, because its broadcast will
     * deliver the list instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle =
                    (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        // If the colour string is rejected, the exception is swallowed and the
                        // title keeps its layout colour.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Nothing to do
                    }
                }
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }
        if (themeIndex == -1)
        {
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        // Theme action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper
                .setup(actionBar, false, themeHelper.resolve(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        // Prepare to show context menu when items are long-clicked
        ListView lv = getListView();
        registerForContextMenu(lv);

        // Set background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageHelper.loadImage(
                backgroundImage,
                this.getResources(),
                R.drawable.audio117121_background_image);
        }

        // Prepare the frosting
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            // The value is an ARGB colour int whose top byte 0x7F makes the dark overlay about
            // half transparent over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }
        needsInitialSeek = savedInstanceState == null;

        // True if track info was being shown or fetched before recreation
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem)savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info even if the dialog
            // itself was not yet showing.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, so the control bar shows it before the service
            // reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // When the manager is idle, expandable lists are requested from it and shown later from
        // its broadcast. Fixed lists are built here from the four resource arrays and shown at
        // once.
        if (!Audio117121_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist
                    .isExpandable(this, R.array.Audio117121_track_types, R.array.Audio117121_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The request uses a 24-hour maximum age normally, and 0 when track info was
                // showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Start by showing tracks from current playlist
                playlist = new PlaylistBuilder(this)
                    .setPath("Audio117121/playlist_572723_605300_117121")
                    .setTracks(
                        this,
                        R.array.Audio117121_track_files,
                        R.array.Audio117121_track_titles,
                        R.array.Audio117121_track_descriptions,
                        R.array.Audio117121_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();
                populateList(lv);
            }
        }
        else
        {
            // On a recreation the restored playlistExpandable and needRefresh values are kept;
            // only a fresh launch works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist
                        .isExpandable(this, R.array.Audio117121_track_types, R.array.Audio117121_track_files);
                needRefresh = playlistExpandable;
            }
            // Keeps the refresh spinner going when the activity is recreated while an expansion is
            // still running.
            if (Audio117121_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        // Volume keys change the music stream level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The volume keys adjust the music stream while this screen is in front.
        ActivityLifecycleHelper.onCreate(this,
            (LinearLayout)findViewById(R.id.contentLayout));
        ActivitySetup.apply(this);
        WindowManager windowManager =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // The rotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * The raw list position is stored as each item's id, and onContextItemSelected adds listOffset
     * back. The header uses the track title, and the info entry is offered only for a non-null
     * item. The ringtone entry also requires telephony. Nothing is added for positions outside the
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6,
                    info.position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow ringtone setting only if the device has a phone
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1,
                    info.position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            // Allow notification sound setting
            if (notificationEnabled)
            {
                menu.add(2,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            // Allow alarm sound setting
            if (alarmEnabled)
            {
                menu.add(3,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            // Allow sharing
            if (shareEnabled)
            {
                menu.add(4,
                    info.position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused, so onPrepareDialog does the per-show
     * work. Id 0 is the about dialog. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress
     * dialog shown while details load. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new Audio117121_TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio117121_TrackInfoCancelListener(this))
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Audio117121_TrackInfoLoadCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share provider gets an Intent built at the moment the menu is created, so its text
     * reflects the track playing then. The refresh item is kept only when needRefresh is set, and
     * a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            // Attach the share intent to the share item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider
                        .setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add the default menu items
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata loader, interrupting it, and drops the pending item and the
     * service reference. It also clears the background image's drawables so the view no longer
     * holds the image.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Converts the tapped row to a playlist index and plays it; a negative index only reaches the
     * default handling.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int pos, long id)
    {
        int index = listOffset + pos;
        if (index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(list, view, pos, id);
    }

    /**
     * Stop, refresh, share and goto_current_track report handled. The shuffle items change the
     * mode but leave result false, so they also reach ActionBarHelper and the superclass. The
     * repeat items count as handled only when a playlist exists. Refresh saves the scroll position
     * before starting an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    this.startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                // Get share intent
                Intent intent = createShareIntent();

                // Share with the target
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        return result
            || ActionBarHelper.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The position is saved on every pause, so populateList can restore it the next time the
        // list is filled.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * For id 2 it fills the dialog only when showingTrackInfo is set, showing each row's heading,
     * line and text only when its string is non-empty, and hiding them otherwise. For id 3 it
     * starts the right loader for pendingItem. Live streams get a metadata fetch unless their URI
     * equals lastBadHtml, in which case the empty result is posted at once. Other tracks have
     * their tags read from a bundled asset or a remote file, and a null pendingItem posts an error
     * toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View onlineHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View onlineLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView onlineText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                    {
                        if (onlineHeading != null)
                        {
                            onlineHeading.setVisibility(View.VISIBLE);
                        }
                        if (onlineLine != null)
                        {
                            onlineLine.setVisibility(View.VISIBLE);
                        }
                        if (onlineText != null)
                        {
                            onlineText.setText(trackInfoShoutcast);
                            onlineText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (onlineHeading != null)
                        {
                            onlineHeading.setVisibility(View.GONE);
                        }
                        if (onlineLine != null)
                        {
                            onlineLine.setVisibility(View.GONE);
                        }
                        if (onlineText != null)
                        {
                            onlineText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                        trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView)trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView =
                                (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll restore is posted to run after layout, when the
                                // ScrollView can move to the saved offset.
                                scrollView.post(new Audio117121_ScrollRestorer(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    // Fetch stream metadata
                    if (isNewHtml(item.getUri()))
                    {
                        // Setting pendingItem again keeps the fetch recorded for
                        // onSaveInstanceState while the task runs.
                        pendingItem = item;
                        Audio117121_ShoutcastInfoCallback listener = new Audio117121_ShoutcastInfoCallback(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        metadataLoader = task;
                        task.execute(item.getUri());
                    }
                    else
                    {
                        // A URI that matches lastBadHtml skips the network fetch, so the dialog
                        // shows only the item's own title and description.
                        postTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    // Read the track's tags
                    pendingItem = item;
                    Audio117121_TrackTagCallback callback = new Audio117121_TrackTagCallback(this, item);

                    // Bundled asset or remote file?
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataLoader = task;
                        try
                        {
                            String trackFile = item.getUri();
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder))
                            {
                                // A non-empty playlist folder is prefixed to the asset name, so
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                trackFile = folder + "/" + trackFile;
                            }
                            task.execute(new android.content.res.AssetFileDescriptor[] { getAssets().openFd(trackFile) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the loader and pendingItem are
                            // cleared and a track-info entry without tag data is posted instead.
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio117121_UntaggedTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteLoadTask task = new RemoteLoadTask(callback);
                        metadataLoader = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio117121_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown. Any order other than SEQUENTIAL checks "shuffle on", and an unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current playlist mode option menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                PlayOrder mode = getPlaylistMode();
                MenuItem modeItem =
                    subMenu.findItem(mode == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the repeat option menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed here, based on the manager's stored status. EXPANDED
     * runs the expansion again, SAVED reloads with the 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityLifecycleHelper.onRestart();
            PlaylistState playlistState =
                Audio117121_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistState.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistState == PlaylistState.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is only stored here; onResume applies it, after the list has had a chance to
        // be filled.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        // Records that a configuration change is in progress; onPause sets the flag back to false.
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The list state, the last bad URI and the dialog flag
     * are always saved. "GettingTrackInfo" is saved only while a fetch is pending, so a restore
     * then reads null. The scroll offset is captured only while the info dialog is shown and its
     * view exists, and otherwise onCreate falls back to 0. The trackInfo strings, progress and
     * refresh flags, expandability and title text are also saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
            trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only when it is neither connected nor already being bound, so
     * repeated starts do not stack bind requests. Receivers are registered only while their fields
     * are null, and onStop nulls them, so each is registered once per start. It ends with a
     * seek-bar refresh so the controls match the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateTheme(actionBar, themeIndex);

        // The preferred player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                "com.SolsaZa.Ilissa.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.SolsaZa.Ilissa.broadcast.STATE_CHANGED");
            filter.addAction("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaZa.Ilissa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio117121_AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolsaZa.Ilissa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio117121_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaZa.Ilissa.Audio117121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio117121_PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync task. It unbinds when connected or when a bind was only requested, since a pending bind
     * still has to be released. All three receivers are unregistered, the cached views are dropped
     * so the next start finds them again, and any spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio117121_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || bindRequested)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
