/*
 * Runs a playlist screen that lists audio tracks, shows transport controls and a seek bar, and
 * drives a separate AudioService by binding to it and sending it start intents. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager service to load
 * or expand it; the result comes back through broadcasts to a receiver that onStart registers.
 * onStart binds the audio service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two must stay paired. Shuffle and repeat choices are stored
 * in shared preferences and pushed to both this screen's playlist and the service's playlist.
 * Track info follows a fixed chain: context menu, progress dialog, a load task started in
 * onPrepareDialog, a callback, then showTrackInfoRequest and the info dialog.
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
import android.content.res.AssetFileDescriptor;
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
 * Activity that owns the list, the controls and the track info dialogs. Many fields are
 * package-private because the Audio117127_* helper objects built with this activity (receivers,
 * service connections, listeners, runnables) read and write them directly.
 */
public class Audio117127 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The two
     * package-private ids are also used by helpers outside this class.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOAD_PROGRESS = 3;

    /**
     * Group ids for the row context menu. The group id picks the action, and the item id carries
     * the list row position, which onContextItemSelected turns back into a playlist index.
     */
    private static final int MENU_RINGTONE_GROUP_ID = 1;
    private static final int MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_ALARM_GROUP_ID = 3;
    private static final int MENU_SHARE_GROUP_ID = 4;
    private static final int MENU_SHOW_TRACK_INFO_GROUP_ID = 6;
    /**
     * Further ids that onContextItemSelected matches against the menu item's group id, next to the
     * group ids above.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_FROM_CONTEXT_MENU_ID = 11;
    private static final int MENU_DOWNLOAD_FROM_CONTEXT_MENU_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_FROM_CONTEXT_MENU_ID = 13;
    private static final int MENU_PLAY_FROM_CONTEXT_MENU_ID = 14;
    private static final int MENU_STREAM_FROM_CONTEXT_MENU_ID = 15;
    private static final int MENU_PAUSE_FROM_CONTEXT_MENU_ID = 16;
    private static final int MENU_STOP_FROM_CONTEXT_MENU_ID = 17;
    private static final int MENU_RESTART_FROM_CONTEXT_MENU_ID = 18;
    private static final int MENU_DELETE_FROM_CONTEXT_MENU_ID = 19;

    /**
     * Preference keys. The stored values are enum names (RepeatMode and PlayOrder) that
     * getRepeatMode and getShuffleMode turn back into enums with valueOf.
     */
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    /**
     * Name of the shared preferences file for shuffle and repeat. The list scroll position goes to
     * the activity's own getPreferences file instead.
     */
    private static final String MUSIC_PLAYER_PREFERENCES_KEY = "com.SolsaZa.Ilissa.AudioActivity";
    /**
     * File name that the playlist manager uses when it loads, saves and expands this playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio117127_playlist.json";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. It is the usual maximum playlist
     * age handed to the manager on load.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one ThemeHelper. onCreate resolves the
     * "classic" entry through it.
     */
    private static ThemeHelper sThemeProvider = new ThemeHelper();

    private Audio117127_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio117127_CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info text. It is captured in onSaveInstanceState only while
     * the dialog is showing and is reapplied by Audio117127_ScrollRestorer.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being loaded. When it is non-null at save time, onCreate counts the
     * screen as having track info pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or tag load task. onDestroy cancels it, and showTrackInfoRequest clears it
     * once the load is done.
     */
    LoadTask pendingInfoTask;
    /**
     * Stream address remembered by a helper. isNewHtml skips a new metadata fetch for a URI equal
     * to it. volatile makes writes from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by the playlist manager's expansion rather than directly from
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity starts without saved state. updateList uses it once to start
     * playback and then clears it.
     */
    boolean startupPending;
    /**
     * Set while the activity is handing over its state for a configuration change, and cleared
     * again in onPause.
     */
    private boolean configRetained;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, when the
     * list is ready.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then shows it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu. When false, onCreateOptionsMenu
     * removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. It is saved and restored, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Offset added to list row positions to get playlist indices, in item clicks and in context
     * menus.
     */
    private int listOffset;
    /**
     * Playlist shown by this activity. It can be null until the playlist manager delivers one, so
     * most users check for null first.
     */
    Playlist playlist;
    /**
     * Shared with helper classes.
     */
    LoadTask listLoader;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved in the state bundle and shown again in
     * onCreate.
     */
    String statusText;
    /**
     * Bound audio service. The audio connection sets it, and it is null before binding completes
     * and after onDestroy.
     */
    AudioService audioService;
    private Audio117127_AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state, set by the cache connection. Download and delete actions call the
     * service directly when it is present and otherwise fall back to intents.
     */
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio117127_SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Theme id, where -1 means not yet resolved. onCreate resolves it once per instance through
     * ActionBarHelper.
     */
    int themeId = -1;
    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Bind guards. serviceBindRequested is set before bindService so a second onStart cannot bind
     * again while the connection is pending. onStop unbinds when either flag is set and clears
     * both.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches that decide which ringtone, notification, alarm and share entries appear in the row
     * context menu and are acted on when picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action provider is set up or the share item is removed from the
     * options menu.
     */
    private boolean shareMenuEnabled = true;
    boolean timeHidden = false;

    /**
     * Handler created during construction on the activity's thread, so runnables posted to it from
     * load callbacks run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connections whose callbacks fill audioService and audioCacheService and their bound flags.
     */
    private ServiceConnection audioConnection = new Audio117127_AudioServiceConnection( this );
    private ServiceConnection cacheConnection = new Audio117127_CacheServiceConnection( this );
    /**
     * Drives the blinking of the current time through the wrapped runnable. startTimeBlink and
     * stopTimeBlink start and stop it.
     */
    PlaybackControls playbackControls = new PlaybackControls(
        new Audio117127_TimeBlinkRunnable( this )
    );
    /**
     * Runnable that updatePlaybackUi posts on the seek bar one second ahead while the service is
     * playing.
     */
    Runnable progressUpdater = new Audio117127_SeekBarUpdater( this );

    /**
     * Builds the layout and controls, restores saved dialog and list state, then chooses how the
     * playlist is obtained: directly from resource arrays, by a request to the playlist manager,
     * or by waiting for a load that is already running.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.audio_list );

        // The controls layout is inflated into the stub. Setting the inflated id to NO_ID lets the
        // inflated root keep its own layout id, so the findViewById calls below still find its
        // children.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );

        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );

            View inflated = stub.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
            else {
                TextView titleView = (TextView) inflated.findViewById( R.id.track_title );

                if ( titleView != null ) {
                    // A colour that cannot be parsed is ignored, and the title keeps the colour
                    // from its layout.
                    try {
                        titleView.setTextColor( ColorParser.parseColor( "#bebebe" ) );
                    }
                    catch ( IllegalArgumentException e ) {
                    }
                }
            }
        }

        // Buttons are cached in fields. updatePlayPauseButtons looks them up again if they are
        // still null.
        if ( playButton == null ) {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );

        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );

        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        // The shuffle and repeat indicator boxes share the onClick handler, which toggles the
        // modes.
        View shuffleBox = findViewById( R.id.indicator_shuffle_box );

        if ( shuffleBox != null ) {
            shuffleBox.setOnClickListener( this );
        }

        View repeatBox = findViewById( R.id.indicator_repeat_box );

        if ( repeatBox != null ) {
            repeatBox.setOnClickListener( this );
        }

        // The theme is resolved only if this instance has not resolved it yet.
        if ( themeId == -1 ) {
            themeId = ActionBarHelper.getThemeId( this );
        }

        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null ) {
            ActionBarHelper.setup( actionBar, false, sThemeProvider.resolve( this, "classic" ) );
            ActionBarHelper.applyTheme( this, actionBar, themeId );
        }

        // Long presses on rows open the context menu built in onCreateContextMenu.
        ListView listView = getListView();
        registerForContextMenu( listView );

        backgroundImage = ( ImageView ) findViewById( R.id.background_image );

        if ( backgroundImage != null ) {
            ImageHelper.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.audio117127_background_image
            );
        }

        View backgroundFrosting = findViewById( R.id.background_frosting );

        if ( backgroundFrosting != null ) {
            backgroundFrosting.setBackgroundColor( 0x7f333333 );
        }

        boolean pendingTrackInfo;

        if ( savedInstanceState != null ) {
            // The saved flag is kept both in the field and in a local, because the local feeds
            // pendingTrackInfo below.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // Track info counts as pending if a load was running at save time (pendingItem
            // non-null) or the dialog was open. For example, a rotation during a fetch gives true.
            pendingTrackInfo = pendingItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );

            // The last status text is shown again so the title does not go blank after recreation.
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            pendingTrackInfo = false;
        }

        // Auto-play on startup is only considered for a fresh launch, not for recreation from
        // saved state.
        startupPending = savedInstanceState == null;

        // When the manager is neither loading nor expanding, this activity decides how to build
        // the playlist. Otherwise it waits for the manager's broadcast.
        if ( ! Audio117127_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio117127_track_types,
                R.array.Audio117127_track_files
            );

            if ( playlistExpandable ) {
                needRefreshAction = true;

                long maxAgeMilliSecs;

                // While track info is involved the maximum age passed to the manager is 0.
                // Otherwise it is one day (86,400,000 ms).
                if ( showingTrackInfo || pendingTrackInfo ) {
                    maxAgeMilliSecs = 0;
                }
                else {
                    maxAgeMilliSecs = MILLISECS_PER_DAY;
                }

                loadPlaylist( maxAgeMilliSecs );
            }
            else {
                // A playlist that is not expandable is built straight from the resource arrays,
                // using the stored shuffle and repeat modes, and shown at once.
                playlist = new PlaylistBuilder( this )
                    .setPath( "Audio117127/playlist_572723_605300_117127" )
                    .setTracks( this,
                        R.array.Audio117127_track_files,
                        R.array.Audio117127_track_titles,
                        R.array.Audio117127_track_descriptions,
                        R.array.Audio117127_track_types
                    )
                    .setExpandMode( ExpandMode.AUTOMATIC )
                    .setPlayOrder( getShuffleMode() )
                    .setRepeatMode( getRepeatMode() )
                    .setOwner( getClass().getName() )
                    .build();

                updateList( listView );
            }
        }
        else {
            // On recreation the expandable and refresh flags come from the bundle. Only a fresh
            // start computes them while the manager is busy.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio117127_track_types,
                    R.array.Audio117127_track_files
                );
            }

            // A running expansion shows the refresh spinner. If the menu is not built yet,
            // showRefreshing only records the request.
            if ( Audio117127_PlaylistManager.isExpanding( this ) ) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActivityLifecycleHelper.onCreate(
            this,
            ( LinearLayout ) findViewById( R.id.contentLayout )
        );

        ActivitySetup.apply( this );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Releases the pending info load and the background image so they do not outlive this
     * instance.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy( this );

        super.onDestroy();

        // The load task is cancelled and dropped so its callback finds no pending request.
        if ( pendingInfoTask != null ) {
            pendingInfoTask.cancel( true );
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // The drawables are detached before the view reference is dropped.
        if ( backgroundImage != null ) {
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }

    /**
     * Persists the list position and playlist state, and ends any configuration handover.
     */
    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause( this );

        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Restores the list scroll state that onRestoreInstanceState captured, once, then forgets it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if ( listState != null ) {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }

        ActivityLifecycleHelper.onResume( this );
    }

    /**
     * The framework calls this after onStart and before onResume, so the parcel is only stored
     * here and applied in onResume.
     */
    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
        listState = state.getParcelable( "listState" );
    }

    /**
     * Writes everything onCreate reads back: list scroll, pending item, dialog flags and texts,
     * spinner and refresh flags, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        listState = getListView().onSaveInstanceState();
        outState.putParcelable( "listState", listState );

        // Saved only when non-null. When absent, onCreate reads null and does not treat the save
        // as taken during a load.
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is stored only while the dialog is showing, so onCreate otherwise
        // reads the default 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Plays the clicked row, shifted by listOffset into a playlist index. Negative indices are
     * ignored.
     */
    @Override
    protected void onListItemClick( ListView l, View v, final int position, long id )
    {
        int trackIndex = listOffset + position;

        if ( trackIndex >= 0 ) {
            playTrack( trackIndex );
        }

        super.onListItemClick( l, v, position, id );
    }

    /**
     * Binds the audio service, registers the three broadcast receivers and refreshes the playback
     * UI. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleHelper.onStart( this );

        ActionBarHelper.updateTheme( getSupportActionBar(), themeId );

        playerType = PodcastPreferences.getPlayerType( this );

        // Binds only when no binding exists or is pending. The flag is set first so repeated
        // onStart calls during connection do not bind twice.
        if ( ! serviceBound && ! serviceBindRequested ) {
            serviceBindRequested = true;

            Intent startIntent = new Intent(
                "com.SolsaZa.Ilissa.audio.action.START",
                null,
                this,
                AudioService.class
            );

            startIntent.putExtra( "com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0 );
            bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // The receiver for playback events is registered once. onStop unregisters it and sets it
        // to null, which lets the next onStart register a fresh one.
        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.SolsaZa.Ilissa.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new Audio117127_AudioServiceReceiver( this );

            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        // Receives the result or error of setting a track as ringtone, notification or alarm
        // sound.
        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new Audio117127_SetRingtoneReceiver( this );

            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        // Receives the playlist manager's load, save and expand results, plus its errors, for this
        // playlist.
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new Audio117127_PlaylistManagerReceiver( this );

            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // Brings the seek bar and buttons in line with the service. If binding has not finished,
        // the seek bar is disabled until a later call.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cache sync, unbinds, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if ( playlistExpandable && ! Audio117127_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds when either a binding exists or one was requested, so a bind still in progress
        // is released too.
        if ( serviceBound || serviceBindRequested ) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cached views are dropped. setTrackTitle and updatePlaybackUi look them up again on the
        // next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

        ActivityLifecycleHelper.onStop( this );
    }

    /**
     * Inflates the screen's menu and then the default menu. It sets up or removes the share and
     * refresh items depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share provider gets an intent for the current track at menu creation time.
        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );

            if ( item != null ) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) ( item.getActionProvider() );

                if ( shareActionProvider != null ) {
                    shareActionProvider.setShareHistoryFileName( "share_history.xml" );
                    shareActionProvider.setShareIntent( buildShareIntent() );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        inflater.inflate( R.menu.default_options_menu, menu );

        // The refresh item is kept for showRefreshing. A spinner request recorded earlier is
        // carried out now that the item exists.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( progressPending ) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenuItem = menu.findItem(
            R.id.shuffle_mode
        );

        if ( shuffleMenuItem != null ) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if ( subMenu != null ) {
                PlayOrder shuffleModeValue = getShuffleMode();
                int resId;

                // Any play order other than SEQUENTIAL checks the "on" entry.
                if ( shuffleModeValue == PlayOrder.SEQUENTIAL ) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem( resId );

                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(
            R.id.repeat_mode
        );

        if ( repeatMenuItem != null ) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if ( subMenu != null ) {
                RepeatMode repeatModeValue = getRepeatMode();
                int resId;

                // Any unlisted repeat mode shows as "off", the same as OFF.
                switch ( repeatModeValue ) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = subMenu.findItem( resId );

                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Handles stop, refresh, share, the shuffle and repeat entries and "go to current track".
     * Anything not marked handled is passed on to ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() ) {
          case R.id.stop: {
            if ( audioService != null ) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService( intent );
            }

            handled = true;
            break;
          }

          // The list position is saved first so updateList can restore it after the manager
          // re-expands the playlist.
          case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
          }

          case R.id.share: {
            startActivity( buildShareIntent() );
            handled = true;
            break;
          }

          // Shuffle entries leave handled false, so after the mode changes the item is still
          // passed to ActionBarHelper and the superclass.
          case R.id.shuffle_mode_on: {
            setShuffleMode( PlayOrder.SHUFFLE, null );
            break;
          }

          case R.id.shuffle_mode_off: {
            setShuffleMode( PlayOrder.SEQUENTIAL, null );
            break;
          }

          // Repeat entries count as handled only when a playlist exists. Otherwise they fall
          // through to the later handlers.
          case R.id.repeat_mode_off: {
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.OFF, null );
                handled = true;
            }

            break;
          }

          case R.id.repeat_mode_single: {
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.ONE_TRACK, null );
                handled = true;
            }

            break;
          }

          case R.id.repeat_mode_all: {
            if ( playlist != null ) {
                setRepeatMode( RepeatMode.ALL_TRACKS, null );
                handled = true;
            }

            break;
          }

          case R.id.goto_current_track: {
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG
            ).show();

            handled = true;
            break;
          }

          default: {
            break;
          }
        }

        if ( handled ) {
            return true;
        }

        if ( ActionBarHelper.handleOptionsItem( this, item ) ) {
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Creates the about dialog, the track info dialog and the indeterminate progress dialog that
     * starts a track info load.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id ) {
          case DIALOG_ABOUT: {
            dialog = AboutDialogFactory.createAboutDialog( this );
            break;
          }

          case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from( this );
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( R.string.track_info_dialog_title );
            builder.setView( trackInfoView );
            builder.setPositiveButton(
                android.R.string.ok,
                new Audio117127_TrackInfoOkListener( this )
            );
            builder.setOnCancelListener( new Audio117127_TrackInfoCancelListener( this ) );
            dialog = builder.create();
            break;
          }

          // Indeterminate progress shown while track info loads. Cancelling it goes to the load
          // cancel listener.
          case DIALOG_TRACK_INFO_LOAD_PROGRESS: {
            dialog = new ProgressDialog( this );
            ProgressDialog progressDialog = ( ProgressDialog ) dialog;

            progressDialog.setMessage(
                getString( R.string.getting_track_info )
            );

            progressDialog.setIndeterminate( true );

            progressDialog.setOnCancelListener(
                new Audio117127_TrackInfoLoadCancelListener( this )
            );

            break;
          }

          default: {
            dialog = super.onCreateDialog( id );
            break;
          }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the view from the
     * trackInfo fields. For the progress dialog it starts the load that will produce those fields.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
          case DIALOG_TRACK_INFO: {
            // The view is filled only while the info dialog is meant to be showing and its view
            // exists.
            if ( ! showingTrackInfo || trackInfoView == null ) {
                break;
            }

            TextView textView = ( TextView )
                trackInfoView.findViewById(
                    R.id.title_text
                )
            ;

            if ( textView != null ) {
                // An empty or null title is replaced by the "no title" string rather than left
                // blank.
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                    textView.setText( trackInfoTitle );
                }
                else {
                    textView.setText(
                        getString(
                            R.string.track_has_no_title
                        )
                    );
                }
            }

            View artistHeading = trackInfoView.findViewById(
                R.id.artist_heading
            );

            View artistLine = trackInfoView.findViewById(
                R.id.artist_line
            );

            TextView artistText = ( TextView )
                trackInfoView.findViewById(
                    R.id.artist_text
                )
            ;

            // The artist, album, year, trackInfoShoutcast and description sections each show their
            // heading, divider line and text together when the text is non-empty, and hide all
            // three otherwise.
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( artistHeading != null ) {
                    artistHeading.setVisibility( View.VISIBLE );
                }

                if ( artistLine != null ) {
                    artistLine.setVisibility( View.VISIBLE );
                }

                if ( artistText != null ) {
                    artistText.setText( trackInfoArtist );
                    artistText.setVisibility( View.VISIBLE );
                }
            }
            else {
                if ( artistHeading != null ) {
                    artistHeading.setVisibility( View.GONE );
                }

                if ( artistLine != null ) {
                    artistLine.setVisibility( View.GONE );
                }

                if ( artistText != null ) {
                    artistText.setVisibility( View.GONE );
                }
            }

            View albumHeading = trackInfoView.findViewById(
                R.id.album_heading
            );

            View albumLine = trackInfoView.findViewById(
                R.id.album_line
            );

            TextView albumText = ( TextView )
                trackInfoView.findViewById(
                    R.id.album_text
                )
            ;

            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( albumHeading != null ) {
                    albumHeading.setVisibility( View.VISIBLE );
                }

                if ( albumLine != null ) {
                    albumLine.setVisibility( View.VISIBLE );
                }

                if ( albumText != null ) {
                    albumText.setText( trackInfoAlbum );
                    albumText.setVisibility( View.VISIBLE );
                }
            }
            else {
                if ( albumHeading != null ) {
                    albumHeading.setVisibility( View.GONE );
                }

                if ( albumLine != null ) {
                    albumLine.setVisibility( View.GONE );
                }

                if ( albumText != null ) {
                    albumText.setVisibility( View.GONE );
                }
            }

            View yearHeading = trackInfoView.findViewById(
                R.id.year_heading
            );

            View yearLine = trackInfoView.findViewById(
                R.id.year_line
            );

            TextView yearText = ( TextView )
                trackInfoView.findViewById(
                    R.id.year_text
                )
            ;

            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( yearHeading != null ) {
                    yearHeading.setVisibility( View.VISIBLE );
                }

                if ( yearLine != null ) {
                    yearLine.setVisibility( View.VISIBLE );
                }

                if ( yearText != null ) {
                    yearText.setText( trackInfoYear );
                    yearText.setVisibility( View.VISIBLE );
                }
            }
            else {
                if ( yearHeading != null ) {
                    yearHeading.setVisibility( View.GONE );
                }

                if ( yearLine != null ) {
                    yearLine.setVisibility( View.GONE );
                }

                if ( yearText != null ) {
                    yearText.setVisibility( View.GONE );
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(
                R.id.shoutcast_heading
            );

            View shoutcastLine = trackInfoView.findViewById(
                R.id.shoutcast_line
            );

            TextView shoutcastText = ( TextView )
                trackInfoView.findViewById(
                    R.id.shoutcast_text
                )
            ;

            if (
                trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0
            ) {
                if ( shoutcastHeading != null ) {
                    shoutcastHeading.setVisibility( View.VISIBLE );
                }

                if ( shoutcastLine != null ) {
                    shoutcastLine.setVisibility( View.VISIBLE );
                }

                if ( shoutcastText != null ) {
                    shoutcastText.setText( trackInfoShoutcast );
                    shoutcastText.setVisibility( View.VISIBLE );
                }
            }
            else {
                if ( shoutcastHeading != null ) {
                    shoutcastHeading.setVisibility( View.GONE );
                }

                if ( shoutcastLine != null ) {
                    shoutcastLine.setVisibility( View.GONE );
                }

                if ( shoutcastText != null ) {
                    shoutcastText.setVisibility( View.GONE );
                }
            }

            View descriptionHeading = trackInfoView.findViewById(
                R.id.description_heading
            );

            View descriptionLine = trackInfoView.findViewById(
                R.id.description_line
            );

            TextView descriptionText = ( TextView )
                trackInfoView.findViewById(
                    R.id.description_text
                )
            ;

            if (
                trackInfoDescription != null &&
                trackInfoDescription.length() > 0
            ) {
                if ( descriptionHeading != null ) {
                    descriptionHeading.setVisibility( View.VISIBLE );
                }

                if ( descriptionLine != null ) {
                    descriptionLine.setVisibility( View.VISIBLE );
                }

                if ( descriptionText != null ) {
                    descriptionText.setText( trackInfoDescription );
                    descriptionText.setVisibility( View.VISIBLE );

                    // The scroll restore is posted so it runs after the dialog has laid out its
                    // text and the scroll range is known.
                    ScrollView scrollView = ( ScrollView )
                        trackInfoView.findViewById(
                            R.id.scrollview
                        )
                    ;

                    if ( scrollView != null ) {
                        scrollView.post(
                            new Audio117127_ScrollRestorer(
                                this,
                                scrollView
                            )
                        );
                    }
                }
            }
            else {
                if ( descriptionHeading != null ) {
                    descriptionHeading.setVisibility( View.GONE );
                }

                if ( descriptionLine != null ) {
                    descriptionLine.setVisibility( View.GONE );
                }

                if ( descriptionText != null ) {
                    descriptionText.setVisibility( View.GONE );
                }
            }

            break;
          }

          // Starts loading details for pendingItem. Each path ends in a callback or runnable that
          // calls showTrackInfoRequest or shows an error.
          case DIALOG_TRACK_INFO_LOAD_PROGRESS: {
            AudioItem item = pendingItem;

            if ( item != null ) {
                // For live streams, metadata is fetched only when the URI differs from
                // lastBadHtml. Otherwise the info dialog is shown at once with an empty result.
                if ( item.getType().isLiveStream() ) {
                    if ( isNewHtml( item.getUri() ) ) {
                        pendingItem = item;
                        Audio117127_ShoutcastInfoCallback listener = new Audio117127_ShoutcastInfoCallback( this, item );
                        MetadataLoadTask task = new MetadataLoadTask( listener );
                        pendingInfoTask = task;
                        task.execute( new String[] { item.getUri() } );
                    }
                    else {
                        showTrackInfoRequest( item, LoadResult.empty() );
                    }
                }
                else {
                    pendingItem = item;
                    Audio117127_TrackTagCallback callback = new Audio117127_TrackTagCallback( this, item );

                    // Bundled assets are read through a file descriptor, with the path built from
                    // the playlist folder. For example, folder "a" and file "b.mp3" give
                    // "a/b.mp3", and an empty or null folder gives "b.mp3".
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        pendingInfoTask = task;

                        try {
                            String filename = item.getUri();
                            String folder = playlist.getFolder();
                            String path;

                            if ( folder != null && ! "".equals( folder ) ) {
                                path = folder + "/" + filename;
                            }
                            else {
                                path = filename;
                            }

                            task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        }
                        catch ( IOException e ) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;

                            if ( mainHandler != null ) {
                                mainHandler.post(
                                    new Audio117127_UntaggedTrackInfoRunnable( this, item )
                                );
                            }
                        }
                    }
                    else {
                        // Items that are neither streams nor assets are loaded from their URI by a
                        // remote task.
                        RemoteLoadTask task = new RemoteLoadTask( callback );
                        pendingInfoTask = task;
                        task.execute( new String[] { item.getUri() } );
                    }
                }
            }
            else if ( mainHandler != null ) {
                mainHandler.post( new Audio117127_TrackInfoErrorToast( this ) );
            }

            break;
          }

          default: {
            break;
          }
        }
    }

    /**
     * Builds the row menu. The item id stores the row position (without listOffset), and the group
     * id stores the action.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
        int position = info.position + listOffset;

        // Options appear only for rows that map to a valid playlist index.
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem audioItem = playlist.getItem( position );

            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.getTitle() );

                menu.add(
                    MENU_SHOW_TRACK_INFO_GROUP_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry also needs a phone. See hasPhone for how a missing telephony
            // manager is treated.
            if ( ringtoneEnabled && hasPhone() ) {
                menu.add(
                    MENU_RINGTONE_GROUP_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if ( notificationEnabled ) {
                menu.add(
                    MENU_NOTIFICATION_GROUP_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if ( alarmEnabled ) {
                menu.add(
                    MENU_ALARM_GROUP_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if ( shareEnabled ) {
                menu.add(
                    MENU_SHARE_GROUP_ID,
                    info.position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Turns the stored row position back into a playlist index and dispatches on the group id.
     * Every matched group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
    {
        int itemId = item.getItemId();

        // An item id of -1 does not carry a row position, so the item goes straight to the
        // superclass.
        if ( itemId == -1 ) {
            return super.onContextItemSelected( item );
        }

        int position = listOffset + itemId;

        switch ( item.getGroupId() ) {
          case MENU_RINGTONE_GROUP_ID: {
            if ( ringtoneEnabled ) {
                setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
            }

            break;
          }

          case MENU_NOTIFICATION_GROUP_ID: {
            if ( notificationEnabled ) {
                setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
            }

            break;
          }

          case MENU_ALARM_GROUP_ID: {
            if ( alarmEnabled ) {
                setAsRingtone( position, RingtoneManager.TYPE_ALARM );
            }

            break;
          }

          case MENU_SHARE_GROUP_ID: {
            if ( shareEnabled ) {
                Intent shareIntent;

                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );

                    if ( audioItem != null ) {
                        String text = getNowPlayingText( audioItem );
                        // An empty now-playing text falls back to a "listening to" line built from
                        // the app title.
                        String shareText = text.length() == 0
                            ? getString( R.string.listening_to, ActionBarHelper.getAppTitle( this, themeId ) )
                            : text;

                        shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "text/plain" );
                        shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();

                        shareIntent = null;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    shareIntent = null;
                }

                if ( shareIntent != null ) {
                    startActivity( shareIntent );
                }
            }

            break;
          }

          case MENU_SHOW_TRACK_INFO_GROUP_ID: {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );

                if ( audioItem != null ) {
                    audioItem.getType().isLiveStream();
                    // The item is set as pending before showDialog. onPrepareDialog for the
                    // progress dialog reads it and starts the load.
                    pendingItem = audioItem;
                    showDialog( DIALOG_TRACK_INFO_LOAD_PROGRESS );
                }
            }

            break;
          }

          case MENU_DOWNLOAD_AND_PLAY_FROM_CONTEXT_MENU_ID: {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );

                // Only cacheable items that are not live streams can be downloaded.
                if (
                    audioItem != null &&
                    audioItem.isCacheable() &&
                    ! audioItem.getType().isLiveStream()
                ) {
                    // With the cache service bound, the download is started directly. Otherwise an
                    // intent starts the service with the URI and the autoplay flag, set to true
                    // here.
                    if ( audioCacheService != null ) {
                        audioCacheService.startDownload(
                            audioItem.getUri(),
                            false,
                            true
                        );
                        break;
                    }

                    Intent intent = new Intent(
                        "com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );

                    intent.putExtra(
                        "com.SolsaZa.Ilissa.extra.FROM_URI",
                        audioItem.getUri()
                    );

                    intent.putExtra(
                        "com.SolsaZa.Ilissa.extra.AUTOPLAY",
                        true
                    );

                    startService( intent );
                }
            }

            break;
          }

          case MENU_DOWNLOAD_FROM_CONTEXT_MENU_ID: {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );

                if (
                    audioItem != null &&
                    audioItem.isCacheable() &&
                    ! audioItem.getType().isLiveStream()
                ) {
                    // Same as download-and-play, but with autoplay false in both the direct call
                    // and the intent.
                    if ( audioCacheService != null ) {
                        audioCacheService.startDownload(
                            audioItem.getUri(),
                            false,
                            false
                        );
                        break;
                    }

                    Intent intent = new Intent(
                        "com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );

                    intent.putExtra(
                        "com.SolsaZa.Ilissa.extra.FROM_URI",
                        audioItem.getUri()
                    );

                    intent.putExtra(
                        "com.SolsaZa.Ilissa.extra.AUTOPLAY",
                        false
                    );

                    startService( intent );
                }
            }

            break;
          }

          // Cancelling needs the bound cache service; there is no intent fallback.
          case MENU_CANCEL_DOWNLOAD_FROM_CONTEXT_MENU_ID: {
            if (
                playlist != null &&
                audioCacheService != null
            ) {
                AudioItem audioItem = playlist.getItem( position );

                if ( audioItem != null ) {
                    audioCacheService.cancelDownload(
                        audioItem.getUri()
                    );
                }
            }

            break;
          }

          case MENU_PLAY_FROM_CONTEXT_MENU_ID: {
            playTrack( position );
            break;
          }

          case MENU_STREAM_FROM_CONTEXT_MENU_ID: {
            playTrack( position );
            break;
          }

          case MENU_PAUSE_FROM_CONTEXT_MENU_ID: {
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track.
            if (
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                playlist.isCurrentIndex( position )
            ) {
                audioService.preparePlaylist();
                audioService.setAutoResume( false );

                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService( intent );
            }

            break;
          }

          case MENU_STOP_FROM_CONTEXT_MENU_ID: {
            if (
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                playlist.isCurrentIndex( position )
            ) {
                audioService.preparePlaylist();
                audioService.setAutoResume( false );

                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService( intent );
            }

            break;
          }

          case MENU_RESTART_FROM_CONTEXT_MENU_ID: {
            if ( audioService != null && playlist != null ) {
                boolean update;

                // When the row is the track now playing, the service seeks to 0 and the saved
                // cache progress is reset. For another row only the cache progress is reset, which
                // needs the cache service.
                if (
                    playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                    playlist.isCurrentIndex( position )
                ) {
                    audioService.preparePlaylist();
                    audioService.setAutoResume( false );
                    audioService.seekTo( 0 );

                    if ( audioCacheService != null ) {
                        audioCacheService.setProgress(
                            playlist.getUri( position ),
                            0
                        );
                    }

                    update = true;
                }
                else if ( audioCacheService != null ) {
                    audioCacheService.setProgress(
                        playlist.getUri( position ),
                        0
                    );

                    update = true;
                }
                else {
                    update = false;
                }

                // Rows are redrawn so they show the reset progress.
                if ( update ) {
                    BaseAdapter adapter = ( BaseAdapter ) getListAdapter();

                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;
          }

          case MENU_DELETE_FROM_CONTEXT_MENU_ID: {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );

                if ( audioItem != null ) {
                    // Deletion goes directly through the bound cache service, or by an intent to
                    // start it when it is not bound.
                    if ( audioCacheService != null ) {
                        audioCacheService.deleteCached(
                            audioItem.getUri()
                        );
                        break;
                    }

                    Intent intent = new Intent(
                        "com.SolsaZa.Ilissa.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );

                    intent.putExtra(
                        "com.SolsaZa.Ilissa.extra.FROM_URI",
                        audioItem.getUri()
                    );

                    startService( intent );
                }
            }

            break;
          }

          default: {
            return super.onContextItemSelected( item );
          }
        }

        return true;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again, and SAVED loads with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            ActivityLifecycleHelper.onRestart();
            PlaylistState playlistState = Audio117127_PlaylistManager.readStatus(
                this
            );

            if ( playlistState == PlaylistState.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistState == PlaylistState.SAVED ) {
                loadPlaylist( MILLISECS_PER_DAY );
            }
        }
    }

    /**
     * Marks that a configuration handover is in progress. onPause clears the mark.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        ActivityLifecycleHelper.onBackPressed( this );
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicator boxes. Every action needs
     * the bound service, except that prev and next fall back to moving the local playlist.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null ) {
            return;
        }

        int id = view.getId();

        if ( id == R.id.play ) {
            AudioService service = audioService;

            // The service gets this playlist before the play intent, which starts at the
            // playlist's current index, or 0 without a playlist.
            if ( service != null ) {
                service.setPlaylist( playlist );
                service.preparePlaylist();

                Intent intent = new Intent(
                    service.getPlayAction(),
                    null,
                    this,
                    service.getClass()
                );

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.SolsaZa.Ilissa.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0 );
                startService( intent );
            }
         }
        else if ( id == R.id.pause ) {
            AudioService service = audioService;

            if ( service != null ) {
                Intent intent = new Intent(
                    service.getPauseAction(),
                    null,
                    this,
                    service.getClass()
                );

                startService( intent );
            }
         }
        else if ( id == R.id.stop ) {
            AudioService service = audioService;

            if ( service != null ) {
                Intent intent = new Intent(
                    service.getStopAction(),
                    null,
                    this,
                    service.getClass()
                );

                startService( intent );
            }
         }
        else if ( id == R.id.prev ) {
            // If the service is playing this playlist, it steps back. Otherwise only the local
            // cursor moves and the rows are redrawn, so no playback starts.
            if ( isPlayingThisPlaylist() ) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService( intent );
            }
            else if ( playlist != null ) {
                playlist.previous();
                BaseAdapter adapter = ( BaseAdapter )
                    getListAdapter()
                ;

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
         }
        else if ( id == R.id.next ) {
            // Same rule as prev, with the manual advance reason passed to the local playlist.
            if ( isPlayingThisPlaylist() ) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService( intent );
            }
            else if ( playlist != null ) {
                playlist.next( AdvanceReason.MANUAL );
                BaseAdapter adapter = ( BaseAdapter )
                    getListAdapter()
                ;

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
         }
        else if ( id == R.id.indicator_shuffle_box ) {
            // Toggles between sequential and shuffle and shows a toast naming the new state.
            PlayOrder mode = getShuffleMode();

            if ( mode == PlayOrder.SEQUENTIAL ) {
                setShuffleMode(
                    PlayOrder.SHUFFLE,
                    getString(
                        R.string.audio_shuffle_is_on
                    )
                );
            }
            else {
                setShuffleMode(
                    PlayOrder.SEQUENTIAL,
                    getString(
                        R.string.audio_shuffle_is_off
                    )
                );
            }
         }
        else if ( id == R.id.indicator_repeat_box ) {
            RepeatMode mode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch ( mode ) {
              case OFF: {
                setRepeatMode(
                    RepeatMode.ONE_TRACK,
                    getString(
                        R.string.repeating_current_song
                    )
                );

                break;
              }

              case ONE_TRACK: {
                setRepeatMode(
                    RepeatMode.ALL_TRACKS,
                    getString(
                        R.string.repeating_all_songs
                    )
                );

                break;
              }

              case ALL_TRACKS: {
                setRepeatMode(
                    RepeatMode.OFF,
                    getString(
                        R.string.repeat_is_off
                    )
                );

                break;
              }

              default: {
                break;
              }
            }
         }
    }

    /**
     * Checks storage, playlist, item, stream type and telephony in that order. Each failure shows
     * a toast and returns. Only then is SetRingtoneService started with the item, folder and type.
     */
    private void setAsRingtone( int position, int type )
    {
        String extState = Environment.getExternalStorageState();

        // Any storage state other than mounted stops the request before the playlist is checked.
        if ( ! Environment.MEDIA_MOUNTED.equals( extState ) ) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName( type )
                ),
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        if ( playlist == null ) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        AudioItem item = null;

        if ( playlist.isValidIndex( position ) ) {
            item = playlist.getItem( position );
        }

        if ( item == null ) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Live streams have no file to use as a sound.
        if ( item.getType().isLiveStream() ) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName( type )
                ),
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Devices without telephony cannot have a ringtone.
        if (
            ! hasPhone() &&
            type == RingtoneManager.TYPE_RINGTONE
        ) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        Intent intent = new Intent(
            this,
            SetRingtoneService.class
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM",
            item
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER",
            playlist.getFolder()
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE",
            type
        );

        startService( intent );
    }

    /**
     * Gives the display name used in the error toasts. Types other than the three RingtoneManager
     * constants throw IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type )
    {
        String s;

        switch ( type ) {
          case RingtoneManager.TYPE_RINGTONE: {
            s = getString( R.string.ringtone );
            break;
          }

          case RingtoneManager.TYPE_NOTIFICATION: {
            s = getString( R.string.notification_sound );
            break;
          }

          case RingtoneManager.TYPE_ALARM: {
            s = getString( R.string.alarm_sound );
            break;
          }

          default: {
            throw new IllegalArgumentException( "Invalid type: " + type );
          }
        }

        return s;
    }

    /**
     * Looks up the seek bar again and syncs it, the time labels and the play and pause buttons
     * with the service. It returns early, leaving the buttons untouched, when the seek bar is
     * missing or the service is not playing this playlist.
     */
    final void updatePlaybackUi()
    {
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar == null ) {
            return;
        }

        AudioService service = audioService;

        // Without the service, or while it plays another playlist, the seek bar is disabled and
        // nothing else is updated.
        if ( service == null || ! isPlayingThisPlaylist() ) {
            seekBar.setEnabled( false );
            return;
        }

        seekBar.setEnabled( true );

        if ( service.isPrepared() ) {
            seekBar.setMax( service.getDuration() );

            // The title is read from the service only when no title view is cached. playTrack and
            // onStop clear the cache to force this.
            if ( trackTitleView == null ) {
                setTrackTitle( service.getNowPlayingText() );
            }

            int position = service.getPosition();

            // A position of -1 counts as no position and shows as 0 with "0:00".
            if ( position != -1 ) {
                seekBar.setProgress( position );
                setCurrentTime( TimeFormatter.format( position ) );
            }
            else {
                seekBar.setProgress( 0 );
                setCurrentTime( "0:00" );
            }

            int duration = service.getDuration();

            if ( duration != -1 ) {
                setTotalTime( TimeFormatter.format( duration ) );
            }
            else {
                setTotalTime( "0:00" );
            }

            // Refresh the progress display again in a second.
            if ( service.isPlaying() ) {
                // progressUpdater is posted again one second later. It can repeat for as long as
                // the service keeps playing.
                seekBar.postDelayed(
                    progressUpdater,
                    1000L
                );
            }
        }
        else {
            seekBar.setProgress( 0 );
        }

        // A new seek listener is attached on every call, replacing the earlier one.
        seekBar.setOnSeekBarChangeListener(
            new Audio117127_SeekBarChangeListener( this )
        );

        updatePlayPauseButtons( service.isPlaying() );
    }

    /**
     * The pause button shows only while the service plays this playlist. For example, playing
     * another playlist shows play, not pause.
     */
    void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean showPause = isPlaying &&
            isPlayingThisPlaylist()
        ;

        if ( playButton == null ) {
            playButton = ( ImageButton )
                findViewById(
                    R.id.play
                );
        }

        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton )
                findViewById(
                    R.id.pause
                );
        }

        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Shows the shuffle-on icon for SHUFFLE and the shuffle-off icon for SEQUENTIAL or any other
     * value.
     */
    private void updateShuffleIndicator( PlayOrder mode )
    {
        ImageView indicator = ( ImageView )
            findViewById(
                R.id.indicator_shuffle
            )
        ;

        if ( indicator == null ) {
            return;
        }

        switch ( mode ) {
          case SEQUENTIAL: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_shuffle_off
                )
            );
            break;
          }

          case SHUFFLE: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_shuffle_on
                )
            );
            break;
          }

          default: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_shuffle_off
                )
            );
            break;
          }
        }
    }

    /**
     * Shows one icon for each repeat mode. Unknown values use the "off" icon.
     */
    private void updateRepeatIndicator( RepeatMode mode )
    {
        ImageView indicator = ( ImageView )
            findViewById(
                R.id.indicator_repeat
            )
        ;

        if ( indicator == null ) {
            return;
        }

        switch ( mode ) {
          case OFF: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_repeat_off
                )
            );
            break;
          }

          case ONE_TRACK: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_repeat_one
                )
            );
            break;
          }

          case ALL_TRACKS: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_repeat_all
                )
            );
            break;
          }

          default: {
            indicator.setImageDrawable(
                getResources().getDrawable(
                    R.drawable.ic_indicator_repeat_off
                )
            );
            break;
          }
        }
    }

    /**
     * Applies the play order to this activity's playlist and to the service's playlist, updates
     * the indicator, stores the mode name and optionally shows a toast.
     */
    private void setShuffleMode(
        PlayOrder shuffleMode,
        String toastMessage
    )
    {
        Playlist serviceList;

        if ( playlist != null ) {
            playlist.setPlayOrder( shuffleMode );

            // Switching to SHUFFLE also shuffles the local playlist now.
            if ( shuffleMode == PlayOrder.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        if ( audioService != null ) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        // The service's playlist takes the mode as well, and is shuffled separately unless its
        // order already matches the local one.
        if ( serviceList != null ) {
            serviceList.setPlayOrder( shuffleMode );

            // Don't shuffle again if Activity and service points to the same
            // Playlist object.
            if (
                shuffleMode == PlayOrder.SHUFFLE &&
                (
                    playlist == null ||
                    ! serviceList.hasSameOrder( playlist )
                )
            ) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        // The enum name is stored with commit, which writes synchronously. getShuffleMode reads it
        // back through valueOf.
        SharedPreferences prefs = getSharedPreferences( MUSIC_PLAYER_PREFERENCES_KEY, MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString(
                    PLAYLIST_MODE_PREFERENCE_KEY,
                    shuffleMode.name()
                );

                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
     * the enum name and optionally shows a toast.
     */
    private void setRepeatMode(
        RepeatMode repeatMode,
        String toastMessage
    )
    {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.setRepeatMode( repeatMode );
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getSharedPreferences(
            MUSIC_PLAYER_PREFERENCES_KEY, MODE_PRIVATE
        );

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString(
                    REPEAT_MODE_PREFERENCE_KEY,
                    repeatMode.name()
                );

                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * One Toast object is reused: each call sets its text and shows it. Null or empty messages are
     * ignored.
     */
    private void showToast( String message )
    {
        if ( message == null || message.length() == 0 ) {
            return;
        }

        if ( toast == null ) {
            toast = Toast.makeText(
                this,
                "",
                Toast.LENGTH_SHORT
            );
        }

        if ( toast != null ) {
            toast.setText( message );
            toast.show();
        }
    }

    /**
     * Sets the current time label, looking up the view lazily and caching it. Nothing happens if
     * the layout has no such view.
     */
    final void setCurrentTime( String currentTime )
    {
        if ( currentTimeView == null ) {
            currentTimeView = ( TextView ) findViewById(
                R.id.time_current
            );
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( currentTime );
        }
    }

    /**
     * Sets the total time label, with the same lazy lookup and caching as the current time label.
     */
    private void setTotalTime( String totalTime )
    {
        if ( totalTimeView == null ) {
            totalTimeView = ( TextView ) findViewById(
                R.id.time_total
            );
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText( totalTime );
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is saved even when the
     * title view is missing.
     */
    final void setTrackTitle( String trackTitle )
    {
        statusText = trackTitle;

        if ( trackTitleView == null ) {
            trackTitleView = ( TextView ) findViewById(
                R.id.track_title
            );
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( trackTitle );
        }
    }

    /**
     * Asks the playlist manager to load the playlist file if it is no older than the given age.
     * The outcome arrives as a broadcast to playlistManagerReceiver.
     */
    private void loadPlaylist( long maxAgeMilliSecs )
    {
        Intent intent = new Intent(
            "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.LOAD",
            null,
            this,
            Audio117127_PlaylistManager.class
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs
        );

        startService( intent );
    }

    /**
     * The playlist is handed to the manager through its static setter before the save intent is
     * sent.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
            "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.SAVE",
            null,
            this,
            Audio117127_PlaylistManager.class
        );

        intent.putExtra(
            "com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME
        );

        Audio117127_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Builds the "listening to" line: the title, then an optional bracket of artist, album and
     * year joined by commas, then the URI when the item shows it. For example, title "T", artist
     * "A" and year "Y" give "T (A, Y)", wrapped in the listening_to string.
     */
    private String getNowPlayingText( AudioItem audioItem )
    {
        String text;

        if ( audioItem != null ) {
            text = audioItem.getTitle();

            if ( text != null && text.length() > 0 ) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                if ( includeArtist || includeAlbum || includeYear ) {
                    text += " (";

                    if ( includeArtist ) {
                        text += artist;

                        if ( includeAlbum ) {
                            text += ", " + album;
                        }

                        if ( includeYear ) {
                            text += ", " + year;
                        }
                    }
                    else if ( includeAlbum ) {
                        text += album;

                        if ( includeYear ) {
                            text += ", " + year;
                        }
                    }
                    else if ( includeYear ) {
                        text += year;
                    }

                    text += ")";
                }

                if ( audioItem.showsUri() ) {
                    if ( text.length() > 0 ) {
                        text += " ";
                    }

                    text += audioItem.getUri();
                }
            }
            else {
                // Without a title, the URI is used as the whole text, or an empty string if the
                // URI is missing too.
                String uri = audioItem.getUri();

                if ( uri != null && uri.length() > 0 ) {
                    text = audioItem.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // Only non-empty text is wrapped in the listening_to string, so callers can test for an
        // empty result.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : text;
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and may start playback
     * once on a fresh launch.
     */
    void updateList( ListView view )
    {
        if ( view == null ) {
            return;
        }

        // The adapter is created on the first call. Later calls swap the playlist into the
        // existing adapter.
        if ( getListAdapter() == null ) {
            setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio117127 ) );
        }
        else {
            PlaylistAdapter adapter = ( PlaylistAdapter ) getListAdapter();

            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null ) {
            // Restores the row index and pixel offset that saveListPosition stored, with 0 and 0
            // when none are saved.
            int index = prefs.getInt( "listIndex", 0 );
            int top = prefs.getInt( "listTop", 0 );
            getListView().setSelectionFromTop( index, top );
        }

        // On a fresh start, begin playback unless the service is already busy with this playlist.
        if ( startupPending && playlist != null && audioService != null ) {
            boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

            // The && binds tighter, so playback starts when the service is stopped, or when it is
            // paused on a different playlist. A pause on this same playlist is left alone.
            if ( audioService.isStopped() || audioService.isPaused() && ! samePlaylist ) {
                playTrack( 0 );
            }

            startupPending = false;
        }
    }

    /**
     * Fills the trackInfo fields for the dialog. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    void setTrackInfo( AudioItem item, LoadResult metadata )
    {
        // The empty result is recognised by identity with LoadResult.empty(), not by its contents.
        if ( metadata != null && metadata != LoadResult.empty() ) {
            String separator = System.getProperty( "line.separator" );

            // With a current song title, the title becomes the item title, two line separators,
            // then the song title.
            if ( metadata.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }

            // Builds the stream summary, one line each for status, current and unique listeners,
            // peak, maximum and bitrate. A stream status of 0 shows as offline, and any other
            // value as online.
            trackInfoShoutcast = new StringBuilder()
                .append( metadata.getStreamStatus() != 0
                    ? getString( R.string.metadata_status_online )
                    : getString( R.string.metadata_status_offline ) )
                .append( separator )
                .append( getString( R.string.metadata_current_listeners,
                    Integer.valueOf( metadata.getCurrentListeners() ),
                    Integer.valueOf( metadata.getUniqueListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_peak_listeners,
                    Integer.valueOf( metadata.getPeakListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_max_listeners,
                    Integer.valueOf( metadata.getMaxListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_bitrate,
                    Integer.valueOf( metadata.getBitrate() ) ) )
                .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a load. Clearing the pending fields keeps a later save from restarting it, and the
     * posted runnable shows the result on the handler's thread.
     */
    void showTrackInfoRequest( AudioItem item, LoadResult metadata )
    {
        pendingInfoTask = null;
        pendingItem = null;

        if ( mainHandler != null ) {
            mainHandler.post( new Audio117127_ShoutcastInfoRunnable( this, item, metadata ) );
        }
    }

    /**
     * True only with the cache service bound, a non-empty URI and an existing file at the path
     * that service gives for it.
     */
    boolean isCached( String uri )
    {
        return audioCacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File( audioCacheService.getFilePath( uri ) ).exists();
    }

    static boolean getAudioCacheMode()
    {
        return true;
    }

    /**
     * A null URI is never new. Any other URI is new unless it equals lastBadHtml.
     */
    boolean isNewHtml( String html )
    {
        return html != null && ! html.equals( lastBadHtml );
    }

    /**
     * Moves the local playlist to the index, then, if the adapter has an item there and the
     * service is bound, hands the playlist over and sends a play intent for that index.
     */
    void playTrack( int index )
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        if ( getListAdapter().getItem( index ) != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.preparePlaylist();
            audioService.setAutoResume( false );

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            intent.putExtra( "com.SolsaZa.Ilissa.extra.TRACK_INDEX", index );
            startService( intent );
            // Clearing the cached title view makes updatePlaybackUi read the new title from the
            // service.
            trackTitleView = null;

            // The play intent is also used to bind when no connection exists yet. Otherwise the UI
            // is refreshed at once.
            if ( ! serviceBound ) {
                serviceBindRequested = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands a new playlist to the service, keeping its current track and player state where it
     * can. Without the service or a new playlist it does nothing.
     */
    void updateServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService == null || newPlaylist == null ) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if ( servicePlaylist != null ) {
            // Carry the service's current track over to the new playlist.
            if ( ! servicePlaylist.matches( playlist ) ) {
                // When the service's playlist differs from the local one and also from the new
                // one, the new playlist is not handed over at all.
                if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // If the service's own index does not point to its current item, that item is
                // searched for in the new playlist, first by equality and then by URI. For
                // example, a lost index with a matching URI at 4 gives 4.
                if (
                    index == -1 ||
                    ! AudioItem.areEqual( servicePlaylist.getItem( index ), audioService.getCurrentItem() )
                ) {
                    AudioItem current = audioService.getCurrentItem();

                    if ( current != null ) {
                        index = newPlaylist.indexOf( current );

                        if ( index == -1 ) {
                            index = newPlaylist.indexOfUri( current.getUri() );
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // The index is applied only if it is valid in the new playlist, so -1 leaves its
                // current index alone.
                if ( newPlaylist.isValidIndex( index ) ) {
                    newPlaylist.setCurrentIndex( index );
                }
            }

            // The new playlist takes over the service's player state, even when no index was
            // carried over.
            newPlaylist.setPlayerState( audioService.getState() );
        }

        audioService.setPlaylist( newPlaylist );
        audioService.preparePlaylist();
    }

    /**
     * Builds an empty playlist with the stored modes and asks the manager to expand it from the
     * resource arrays and save it afterwards. The spinner stays until the result is handled.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio117127_PlaylistManager.class
        );

        Playlist newPlaylist = new PlaylistBuilder( this )
            .setPath( "Audio117127/playlist_572723_605300_117127" )
            .setExpandMode( ExpandMode.AUTOMATIC )
            .setPlayOrder( getShuffleMode() )
            .setRepeatMode( getRepeatMode() )
            .setOwner( getClass().getName() )
            .build();

        // If no playlist can be built, a toast is shown and the list is refreshed with the current
        // playlist.
        if ( newPlaylist != null ) {
            Audio117127_PlaylistManager.setCurrentPlaylist( newPlaylist );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio117127_track_files );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio117127_track_titles );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio117127_track_descriptions );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio117127_track_types );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
            intent.putExtra( "com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService( intent );
            showRefreshing();
        }
        else {
            Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
            updateList( getListView() );
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The chain through the playlist and the
     * service applies only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences( MUSIC_PLAYER_PREFERENCES_KEY, MODE_PRIVATE );

        if ( prefs != null ) {
            mode = RepeatMode.valueOf( prefs.getString( REPEAT_MODE_PREFERENCE_KEY, RepeatMode.OFF.name() ) );
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.getRepeatMode();
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the stored play order, defaulting to SEQUENTIAL. It falls back to the playlist, then
     * the service, only when preferences are missing.
     */
    final PlayOrder getShuffleMode()
    {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences( MUSIC_PLAYER_PREFERENCES_KEY, MODE_PRIVATE );

        if ( prefs != null ) {
            mode = PlayOrder.valueOf( prefs.getString( PLAYLIST_MODE_PREFERENCE_KEY, PlayOrder.SEQUENTIAL.name() ) );
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.getPlayOrder();
            }
            else if ( audioService != null ) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its top pixel offset so updateList can restore the exact
     * scroll. It also stores player state and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt( 0 );
        // With no child views the offset is stored as 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putInt( "listIndex", firstVisiblePosition );
                editor.putInt( "listTop", top );

                if ( playlist != null ) {
                    editor.putString( "playerState", playlist.getPlayerState().name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds this same
     * playlist.
     */
    final boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * A missing telephony manager counts as a phone. Only a reported phone type of NONE counts as
     * no phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text share intent. It prefers the service's prepared track, uses the
     * playlist's current item otherwise, and falls back to a line with the app title when both
     * give no text.
     */
    private Intent buildShareIntent()
    {
        String text = "";

        if ( audioService != null && audioService.isPrepared() ) {
            String title = audioService.getNowPlayingText();

            // The service's text is skipped when it equals the "no track" string, so that
            // placeholder is never shared.
            if ( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ) ) ) {
                text = getString( R.string.listening_to, title );
            }

            AudioItem item = audioService.getCurrentItem();

            if ( item != null && item.showsUri() ) {
                if ( text.length() > 0 ) {
                    text += " ";
                }

                text += item.getUri();
            }
        }
        else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
            text = getNowPlayingText( playlist.getCurrentItem() );
        }

        String shareText = text.length() == 0
            ? getString( R.string.listening_to, ActionBarHelper.getAppTitle( this, themeId ) )
            : text;

        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, shareText );
        return intent;
    }

    private void showRefreshing()
    {
        // The action view can only be set once the options menu exists.
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
            // Showing the spinner clears the pending flag so onCreateOptionsMenu does not set it
            // again.
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the pending request.
     */
    final void hideRefreshing()
    {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( null );
        }

        progressPending = false;
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00", looking up the seek bar again if it was
     * dropped.
     */
    void resetProgress()
    {
        if ( seekBar == null ) {
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        }

        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTime( "0:00" );
    }

    void startTimeBlink()
    {
        if ( playbackControls != null ) {
            playbackControls.start();
        }
    }

    /**
     * The label is made visible again so a stopped blink cannot leave the time hidden. Nothing
     * happens before the time view has been looked up.
     */
    void stopTimeBlink()
    {
        if ( playbackControls != null && currentTimeView != null ) {
            playbackControls.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Sets both indicators from the stored modes rather than from the playlist.
     */
    void updateIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }
}
