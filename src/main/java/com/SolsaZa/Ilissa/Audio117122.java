package com.SolsaZa.Ilissa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Serves as its own click listener for the transport buttons and mode indicators that onCreate
 * wires up. Work runs on the main thread except the LoadTask it starts, which reports back through
 * helper objects constructed with this activity.
 */
public class Audio117122 extends SherlockListActivity implements View.OnClickListener {
    static boolean enabled = true;
    /**
     * Shared by every instance of the activity; onCreate asks it to resolve the classic action bar
     * style.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Receives PlaylistManager broadcasts; it is non-null between onStart and onStop, and the null
     * check in onStart keeps it from being registered twice.
     */
    private Audio117122_PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio117122_CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; null
     * until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info content, captured in onSaveInstanceState only while the
     * info is showing and read back in onCreate with a default of 0.
     */
    int infoScrollY;
    /**
     * Text shown by the track-info dialog. Each empty or null field hides its heading, divider
     * line and text in onPrepareDialog, and all of them are carried across recreation through the
     * saved-instance bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * startTrackInfo, onDestroy or a failed asset open; a non-null value in onCreate makes the
     * playlist load use a zero age.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track info; onDestroy cancels it if it is still set.
     */
    LoadTask loadTask;
    /**
     * Compared with a live stream's uri before fetching its metadata; when equal, no fetch runs
     * and an empty LoadResult is used. Volatile, so a write made on any thread is visible to the
     * main thread when it checks.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist is abbreviated and must go through
     * Audio117122_PlaylistManager; it gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set by onCreate for a fresh activity; refreshList uses it once to auto-start track 0 and
     * then clears it.
     */
    boolean needsInitialLoad;
    /**
     * Set when the system asks to retain state across a configuration change, cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state taken from the restore bundle and applied once in onResume.
     */
    private Parcelable listState;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should show while the menu item does not exist yet;
     * onCreateOptionsMenu applies it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Gates filling dialog 2 in onPrepareDialog and makes onCreate load the playlist with a zero
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indices in the click and context-menu
     * handlers.
     */
    private int listOffset;
    /**
     * The activity's copy of the playlist, which may differ from the one the service holds;
     * isPlayingPlaylist compares the two.
     */
    Playlist playlist;
    LoadTask pendingTask;
    /**
     * Views looked up lazily by id and cached; onStop drops seekBar and trackTitleView so they are
     * looked up again the next time they are needed.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title passed to setTrackTitle, saved and restored so the title text survives
     * recreation.
     */
    String statusText;
    /**
     * Bound playback service, supplied through playerConnection; null before binding completes and
     * after onDestroy, which is why nearly every use checks it first.
     */
    AudioService audioService;
    private Audio117122_AudioServiceReceiver audioReceiver;
    boolean cacheServiceBound;
    /**
     * Cache service supplied through cacheConnection; when it is null, cache actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    AudioCacheService cacheService;
    private Audio117122_SetRingtoneReceiver ringtoneReceiver;
    /**
     * Starts at -1 and is filled in onCreate from ActionBarHelper.getThemeId; also used to fetch
     * the app title for share text.
     */
    int themeStyle;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType;
    /**
     * Created on first use by showToast and reused, so each new message updates the same Toast
     * object rather than creating another.
     */
    private Toast toast;
    /**
     * serviceBound marks a live connection and bindRequested a bindService call already made;
     * onStop unbinds when either is set and resets both, onStart binds only when neither is set,
     * and playTrack binds when serviceBound is false.
     */
    boolean serviceBound;
    private boolean bindRequested;
    /**
     * Each of these switches gates both adding its context-menu entry and acting on it when
     * chosen; all start true in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    boolean timeHidden;
    /**
     * Handler created with the activity on its thread; track-info results and error toasts are
     * posted through it rather than run inline.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Each connection object is created once per activity and reused for every bind and its
     * matching unbind, as unbindService requires the same object that was bound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Driven by startTimeBlink and stopTimeBlink; wraps Audio117122_TimeBlinkRunnable built with
     * this activity.
     */
    PlaybackControls timeBlinker;
    /**
     * Posted on the seek bar with a 1000 ms delay by refreshSeekBar while the service is playing.
     */
    Runnable progressRunnable;

    /**
     * Only initial values are set here; views do not exist until onCreate sets the content view,
     * so every view field starts null and is looked up later.
     */
    public Audio117122() {
        this.themeStyle = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.timeHidden = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.playerConnection = new Audio117122_AudioServiceConnection(this);
        this.cacheConnection = new Audio117122_CacheServiceConnection(this);
        this.timeBlinker = new PlaybackControls(new Audio117122_TimeBlinkRunnable(this));
        this.progressRunnable = new Audio117122_SeekBarUpdater(this);
    }
    /**
     * Builds a listening-to line for an item. With a title, the artist, album and year that are
     * present are appended in parentheses joined by commas, and the uri follows when showsUri is
     * true. For example title Song, artist A, no album, year 1999 gives Song (A, 1999), which is
     * then wrapped in the listening_to format string. A null item or one with neither title nor
     * uri yields the empty string unwrapped, so callers can test length() to choose a fallback.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            // Without a title the uri alone is used, and the metadata and showsUri handling below,
            // which only apply to titled items, are skipped.
            if (text == null || text.length() <= 0) {
                text = item.getUri();
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.getUri();
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts exists, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The uri goes after the title part, separated by one space.
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : text;
    }
    /**
     * Checks a ringtone request and hands it to SetRingtoneService; the result comes back later
     * through ringtoneReceiver. Each failed check shows a long toast instead: storage not mounted,
     * no playlist, an index outside the playlist or a null item, a live stream, or the ringtone
     * type on a device without telephony. The item, the playlist folder and the ringtone type
     * travel as intent extras.
     */
    private void assignRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Compared with the literal state string Environment reports for mounted storage; any
        // other state, such as read-only or removed storage, is refused.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String typeDesc = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { typeDesc }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;
                        String folder = playlist.getFolder();
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeDesc = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeDesc }), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks Audio117122_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis
     * through unchanged. onCreate and onRestart pass one day, 24*60*60*1000 = 86,400,000 ms, and
     * onCreate passes 0 while track info is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.action.LOAD", null, this,
                Audio117122_PlaylistManager.class);
        intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", "Audio117122_playlist.json");
        intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Installs or updates the PlaylistAdapter for the current playlist, restores the scroll
     * position saveListPosition stored, and may start the first track. Nothing happens when
     * listView is null.
     */
    final void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls swap the current playlist into the
            // existing one.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio117122));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex;
                int listTop;
                // Defaults of 0 and 0 put the list at its top, as on first launch; saved values
                // such as index 12 and top -30 show row 12 with its top 30 pixels above the list's
                // top edge.
                listIndex = settings.getInt("listIndex", 0);
                listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Runs once per fresh activity, and only after both the playlist and the service
            // exist; if either is missing the flag stays set for a later call. Track 0 starts when
            // the service is stopped, or paused on a different playlist, so a paused track of this
            // same playlist is left alone.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
        return;
    }
    // Fills the track info fields for a live stream from its status page
    final void setStreamTrackInfo(AudioItem item, LoadResult result) {
        // The result is compared by reference with the shared empty result; a null or empty result
        // leaves just the item's title and a blank stream section. Otherwise the current song
        // follows the title after a blank line, and the stream section lists status, current and
        // unique listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                infoTitle = item.getTitle();
            }
            // A getStreamStatus() of 0 reads as offline; any other value reads as online.
            infoShoutcast = new StringBuilder()
                    .append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
                    .toString();
        } else {
            infoTitle = item.getTitle();
            infoShoutcast = "";
        }
        // Artist, album and year are cleared in both cases, so values from an earlier track never
        // show for a stream.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.getDescription();
    }
    /**
     * Ends a pending info fetch: clearing loadTask and pendingItem first leaves onDestroy nothing
     * to cancel and keeps onSaveInstanceState from storing the item again. The display work is
     * posted to the handler, so it runs on the handler's thread after the current message.
     */
    final void startTrackInfo(AudioItem item, LoadResult result) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Audio117122_ShoutcastInfoRunnable(this, item, result));
        }
        return;
    }
    /**
     * Any order other than SHUFFLE shows the off icon; nothing happens if the indicator is absent
     * from the layout.
     */
    private void updateShuffleIcon(PlayOrder order) {
        ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (order) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
        return;
    }
    /**
     * Applies a play order to both the activity's playlist and the service's, persists it, updates
     * the indicator and toasts when a message is given. Switching to SHUFFLE reshuffles the
     * activity copy, and the service copy is reshuffled only when hasSameOrder reports it does not
     * already match the activity's new order. The value is stored by enum name under PLAYLIST_MODE
     * and read back by getPlaylistMode.
     */
    private void setPlaylistMode(PlayOrder newSetting, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.setPlayOrder(newSetting);
            if (newSetting == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(newSetting);
            if (newSetting == PlayOrder.SHUFFLE) {
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newSetting);
        // commit writes synchronously, so the new mode is stored before the toast appears or any
        // later getPlaylistMode reads it.
        SharedPreferences settings = getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newSetting.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
        return;
    }
    /**
     * One icon per mode; any other value falls back to the off icon.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
        return;
    }
    /**
     * Follows the pattern of setPlaylistMode without any reordering: the mode goes to the service,
     * then to the activity's playlist, and is stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode newSetting, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newSetting);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newSetting);
        }
        updateRepeatIcon(newSetting);
        SharedPreferences settings = getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newSetting.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
        return;
    }
    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; otherwise the reverse, so playback of some other playlist still shows play here.
     * Buttons are found lazily and cached, and a missing one is skipped.
     */
    final void updatePlaybackButtons(boolean playing) {
        boolean playlistPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        return;
    }
    // True when the file for this uri is already in the audio cache
    final boolean isCached(String uri) {
        // Requires the bound cache service; without it every uri reports false. Only the existence
        // of the file at cacheService.getFilePath(uri) is checked.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }
    /**
     * True for any non-null value that differs from lastBadHtml; null is never new, and while
     * lastBadHtml is null every non-null value is new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }
    /**
     * Stores the index in the activity playlist, pushes and prepares that playlist in the service,
     * turns auto-resume off and sends a play intent carrying TRACK_INDEX. The item is read through
     * getListAdapter, so an adapter must already be installed. With no service yet only the
     * playlist index changes. Clearing trackTitleView makes the next refreshSeekBar set the title
     * anew.
     */
    final void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        Intent intent;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.preparePlaylist();
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the same play intent is also used to bind; when bound, the seek
            // bar is synced at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
        return;
    }
    // Hands a freshly loaded playlist to the service, keeping the track it is on
    final void applyLoadedPlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds something other than the activity's playlist, the loaded
                // one is accepted only if isSamePlaylist says it is the same playlist; otherwise
                // the service keeps what it has and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service
                    // reports as current. Otherwise that item is looked up in the loaded list by
                    // equality, then by uri; a current track found at index 5 of the new list
                    // makes 5 current. No current item or no match gives -1, which isValidIndex
                    // rejects, leaving the loaded list's own index.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areEqual(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = loaded.indexOf(current);
                            if (track == -1) {
                                track = loaded.indexOfUri(current.getUri());
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (loaded.isValidIndex(track)) {
                        loaded.setCurrentIndex(track);
                    }
                }
                // Carries the service's player state into the new list.
                loaded.setPlayerState(audioService.getState());
            }
            // Past the early return the service always receives the loaded list, and
            // preparePlaylist follows setPlaylist as it does elsewhere in this class.
            audioService.setPlaylist(loaded);
            audioService.preparePlaylist();
        }
    }
    /**
     * Null or empty messages are ignored; one Toast is created on first use and its text replaced
     * for later messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
        return;
    }
    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of them, as the context-menu handlers do.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }
    /**
     * Lazily finds and caches the view; if the layout lacks it the text is dropped.
     */
    private void setTimeTotal(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
        return;
    }
    /**
     * Lazily finds and caches the view, which the blink control also uses; if the layout lacks it
     * the text is dropped.
     */
    final void setTimeCurrent(String current) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
        return;
    }
    /**
     * Builds the playlist skeleton for the asset path with the stored play order and repeat mode,
     * then sends EXPAND with the four track resource arrays and the JSON filename, asking through
     * SAVE_AFTER_EXPANDING for the result to be saved. The refresh spinner is turned on here and
     * hideRefreshProgress turns it off. If build returns null nothing is sent: a toast explains
     * and the list is redrawn from the current playlist.
     */
    final void expandPlaylist() {
        PlaylistBuilder expander;
        Playlist result;
        expander = null;
        Intent intent = new Intent("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio117122_PlaylistManager.class);
        expander = new PlaylistBuilder(this).setPath("Audio117122/playlist_572723_605300_117122")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName());
        result = expander.build();
        if (result != null) {
            // The intent carries only resource ids and the filename, so the built playlist is
            // handed over through this static setter before the service is started.
            Audio117122_PlaylistManager.setCurrentPlaylist(result);
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio117122_track_files);
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio117122_track_titles);
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio117122_track_descriptions);
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio117122_track_types);
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", "Audio117122_playlist.json");
            intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            refreshList(listView);
        }
        return;
    }
    /**
     * Records the title in statusText, which onSaveInstanceState stores, even when the view is
     * missing.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
        return;
    }
    /**
     * Reads the stored mode name under REPEAT_MODE, defaulting to OFF when nothing is stored;
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name. The
     * playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences settings = getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        repeatMode = null;
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Reads the stored order name under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL
     * fallbacks apply only when the preferences object is null.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode;
        SharedPreferences settings = getSharedPreferences("com.SolsaZa.Ilissa.AudioActivity", MODE_PRIVATE);
        playlistMode = null;
        if (settings != null) {
            playlistMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    /**
     * Stores the first visible row and its top offset in the activity's private preferences for
     * refreshList; row 12 with its top 30 pixels above the list gives listIndex 12 and listTop
     * -30. With no child view listTop stays 0. The player state name and current index are added
     * when a playlist exists.
     */
    private void saveListPosition() {
        ListView lv = getListView();
        int listIndex = lv.getFirstVisiblePosition();
        View view = lv.getChildAt(0);
        int listTop = 0;
        if (view != null) {
            listTop = view.getTop();
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
        return;
    }
    /**
     * True whenever the service is bound and isSamePlaylist says the activity's playlist matches
     * the service's; it does not test whether playback is running, so updatePlaybackButtons
     * combines it with a playing flag.
     */
    final boolean isPlayingPlaylist() {
        Playlist servicePlaylist = null;
        boolean isPlayingPlaylist = false;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
            isPlayingPlaylist = true;
        }
        return isPlayingPlaylist;
    }
    // Stops the blinking of the current time and leaves it shown
    final void stopTimeBlink() {
        // Both steps are skipped until the time view has been looked up. Setting VISIBLE after
        // stopping covers text that was hidden at the moment the blinker stopped.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; if the system
     * service is unavailable the device is treated as having telephony, so ringtone options stay
     * offered.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            } else {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    /**
     * Builds a plain-text ACTION_SEND intent. While the service is missing or not prepared, the
     * text describes the activity playlist's current item, or stays empty when its index is -1.
     * Once prepared, the service's now-playing text is used unless it is empty or equals the
     * no_track string, and the item's uri is appended when showsUri is true. Empty text falls back
     * to listening_to with the app title.
     */
    private Intent createShareIntent() {
        AudioItem item;
        String text;
        item = null;
        Intent intent;
        text = "";
        if (audioService == null || !audioService.isPrepared()) {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    item = playlist.getCurrentItem();
                    text = describeItem(item);
                }
            }
        } else {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, new Object[] { title });
            }
            item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppTitle(this, themeStyle) });
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
    /**
     * If the options menu has already created the refresh item, its view becomes an indeterminate
     * progress bar; otherwise refreshPending is set so onCreateOptionsMenu can apply it once the
     * item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
        return;
    }
    /**
     * Zeroes the seek bar and shows 0:00 without consulting the service.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }
    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * start the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
        return;
    }
    /**
     * Syncs the seek bar and time labels with the service, looking the bar up afresh on each call.
     * It is enabled only when the service holds this activity's playlist. Once the service is
     * prepared, max and progress take getDuration and getPosition directly, so both must use the
     * same unit, and -1 from either is shown as 0:00. The title is set only when trackTitleView is
     * null, which playTrack and onStop arrange.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalSecs = audioService.getDuration();
                    seekBar.setMax(totalSecs);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curSecs = audioService.getPosition();
                    if (curSecs != -1) {
                        seekBar.setProgress(curSecs);
                        setTimeCurrent(TimeFormatter.format(curSecs));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    totalSecs = audioService.getDuration();
                    if (totalSecs != -1) {
                        setTimeTotal(TimeFormatter.format(totalSecs));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Schedules the next update in 1000 ms only while playing; a paused or stopped
                    // track leaves the bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on every refresh of a matching playlist,
                // replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio117122_SeekBarChangeListener(this));
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist in the service the bar is disabled and its
                // progress left as it was.
                seekBar.setEnabled(false);
            }
        }
        return;
    }
    /**
     * Hands the activity's playlist to the manager through the static setter, then sends SAVE with
     * the JSON filename; onStop calls this for expandable playlists when no save or expand is
     * already running.
     */
    final void savePlaylistFile() {
        Intent intent = new Intent("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.action.SAVE", null, this,
                Audio117122_PlaylistManager.class);
        intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", "Audio117122_playlist.json");
        Audio117122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        return;
    }
    final void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    /**
     * Both indicators come from the stored preferences rather than from either playlist.
     */
    final void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }
    @Override
    public void onBackPressed() {
        // The helper sees the event before the default handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
        return;
    }
    /**
     * Play pushes the activity playlist into the service and restarts at its current index, or 0
     * without a playlist; pause and stop send the service's own actions. Previous and next go to
     * the service while it holds this playlist, otherwise they only move the activity's index and
     * redraw the list, so nothing starts playing. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.preparePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist has already established that audioService is non-null
                    // here.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode setting = getRepeatMode();
                switch (setting) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
        return;
    }
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list position set in onCreateContextMenu and the group id picks
        // the action; listOffset turns the position into a playlist index. An id of -1 and unknown
        // groups go to the superclass. Each known group reports handled even when its action was
        // skipped, such as a ringtone choice while ringtoneAllowed is false, so the event is
        // consumed.
        boolean handled = false;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuItemIndex = listOffset + menuItemIndex;
            switch (item.getGroupId()) {
                // Groups 1 to 3 assign the row as ringtone, notification or alarm sound through
                // assignRingtone, which does its own checks.
                case 1:
                    if (ringtoneAllowed) {
                        assignRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        assignRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        assignRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                // Shares one item's description as plain text; an empty description falls back to
                // the app title, and a missing playlist or item gives a toast and no intent.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppTitle(this, themeStyle) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
                // info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 differ only in the autoplay flag sent with the download, true
                // for 11 and false for 12. Live streams and items not marked cacheable are
                // ignored. With the cache service bound it is called directly; otherwise a
                // DOWNLOAD intent carries the uri and flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                String url = audioItem.getUri();
                                if (cacheService != null) {
                                    cacheService.startDownload(url, false, true);
                                } else {
                                    Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", url);
                                    intent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                String url = audioItem.getUri();
                                if (cacheService != null) {
                                    cacheService.startDownload(url, false, false);
                                } else {
                                    Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", url);
                                    intent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen index.
                case 14:
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the current index of
                // the playlist the service is using; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Rewinds one track: the current track is sought to 0 in the service, and whenever
                // the cache service is bound the stored progress for the row's uri is reset to 0.
                // The list is redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean changed = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.preparePlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(menuItemIndex);
                                cacheService.setProgress(url, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(menuItemIndex);
                            cacheService.setProgress(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String url = audioItem.getUri();
                            if (cacheService != null) {
                                cacheService.deleteCached(url);
                            } else {
                                Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated overlay with its own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View overlay = stub.inflate();
            // A null result hides the stub so it takes no space.
            if (overlay == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) overlay.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A parse failure leaves the layout's own text color.
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        if (themeStyle == -1) {
            themeStyle = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, themeHelper.resolve(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }
        ListView lv = getListView();
        registerForContextMenu(lv);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio117122_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB 0x7F333333 is a dark gray at alpha 127 of 255, about half opacity, laid over
            // the background image.
            frosting.setBackgroundColor(0x7F333333);
        }
        // Keys here must match those written in onSaveInstanceState, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsInitialLoad = (savedInstanceState == null);
        if (!Audio117122_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean abbreviatedPlaylist = Playlist.isExpandable(this, R.array.Audio117122_track_types,
                    R.array.Audio117122_track_files);
            playlistExpandable = abbreviatedPlaylist;
            // An abbreviated playlist is loaded from the saved file through the manager; the list
            // is filled when its broadcast arrives.
            if (abbreviatedPlaylist) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A zero age is passed while track info is shown or being fetched; otherwise one
                // day, 24*60*60*1000 = 86,400,000 ms.
                if (showingTrackInfo || pendingItem != null) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = (24 * 60 * 60 * 1000);
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A complete playlist is built straight from the four resource arrays with the
                // stored order and repeat mode, and shown at once.
                PlaylistBuilder expander;
                Playlist result;
                expander = new PlaylistBuilder(this).setPath("Audio117122/playlist_572723_605300_117122");
                result = expander.setTracks(this, R.array.Audio117122_track_files, R.array.Audio117122_track_titles,
                        R.array.Audio117122_track_descriptions,
                        R.array.Audio117122_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
                        .build();
                playlist = result;
                refreshList(lv);
            }
        } else {
            // A recreated activity keeps the flags it restored from the bundle; a fresh one
            // recomputes them.
            if (savedInstanceState == null) {
                boolean abbreviatedPlaylist = Playlist.isExpandable(this, R.array.Audio117122_track_types,
                        R.array.Audio117122_track_files);
                playlistExpandable = abbreviatedPlaylist;
                needRefreshAction = abbreviatedPlaylist;
            }
            if (Audio117122_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivitySetup.apply(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        return;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
        return;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio117122_TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio117122_TrackInfoCancelListener(this)).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new Audio117122_TrackInfoLoadCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
        return;
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int menuItemIndex = listOffset + position;
        if (menuItemIndex >= 0) {
            playTrack(menuItemIndex);
        }
        super.onListItemClick(l, v, position, id);
        return;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                // Reports that there is no current track, whatever the service is doing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
        return;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View headingView = null;
                View lineView = null;
                View contentView = null;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string rather than an empty
                    // line.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleView.setText(infoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The same show-or-hide pattern repeats for artist, album, year, stream and
                // description, each with its own heading, line and text views.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        ((TextView) contentView).setText(infoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        ((TextView) contentView).setText(infoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        ((TextView) contentView).setText(infoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        ((TextView) contentView).setText(infoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        ((TextView) contentView).setText(infoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting defers the scroll restore until after this setup has
                            // finished and the new text has been applied.
                            sv.post(new Audio117122_ScrollRestorer(this, sv));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    String mediaUrl = audioItem.getUri();
                    // A uri equal to lastBadHtml skips the network fetch and shows the info with
                    // an empty result.
                    if (isNewHtml(mediaUrl)) {
                        pendingItem = audioItem;
                        MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio117122_ShoutcastInfoCallback(
                                this, audioItem));
                        loadTask = metadataTask;
                        metadataTask.execute(audioItem.getUri());
                    } else {
                        startTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    Audio117122_TrackTagCallback callback = new Audio117122_TrackTagCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        loadTask = assetTask;
                        try {
                            String path = audioItem.getUri();
                            // Asset uris are relative to the playlist folder when one is set;
                            // folder a with uri b.mp3 opens a/b.mp3.
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = am.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio117122_UntaggedTrackInfoRunnable(
                                        this, audioItem));
                            }
                        }
                    } else {
                        RemoteLoadTask remoteTask = new RemoteLoadTask(callback);
                        loadTask = remoteTask;
                        remoteTask.execute(audioItem.getUri());
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio117122_TrackInfoErrorToast(this));
            }
        }
        return;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enableShuffle = true;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (shuffleMode != null) {
            SubMenu modeMenu = shuffleMode.getSubMenu();
            if (modeMenu != null) {
                PlayOrder playlistMode = getPlaylistMode();
                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    enableShuffle = false;
                }
                int idToCheck = R.id.shuffle_mode_on;
                if (!enableShuffle) {
                    idToCheck = R.id.shuffle_mode_off;
                }
                MenuItem item = modeMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatModeType = getRepeatMode();
                int idToCheck;
                switch (repeatModeType) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestart() {
        PlaylistState state;
        super.onRestart();
        // Only for expandable playlists: the manager's saved status selects expanding again for
        // EXPANDED or reloading the saved file with a one-day age for SAVED; any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            state = Audio117122_PlaylistManager.readStatus(this);
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                loadPlaylist((24 * 60 * 60 * 1000));
            }
        }
        return;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stashes the list state; onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
        return;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            ListView lv = getListView();
            lv.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
        return;
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the superclass
        // result is returned unchanged.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView lv = getListView();
        listState = lv.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        return;
    }
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter stateFilter;
        IntentFilter ringtoneFilter;
        IntentFilter playlistFilter;
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Set before binding so another onStart before the connection arrives does not bind a
            // second time.
            bindRequested = true;
            Intent intent = new Intent("com.SolsaZa.Ilissa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            stateFilter = new IntentFilter("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.SolsaZa.Ilissa.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio117122_AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.SolsaZa.Ilissa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio117122_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            playlistFilter = new IntentFilter(
                    "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio117122_PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshSeekBar();
        return;
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio117122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending request is unbound too, because bindService has already been called with this
        // connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
        return;
    }
    /**
     * Empty, so leaving through the home key triggers no extra work here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
