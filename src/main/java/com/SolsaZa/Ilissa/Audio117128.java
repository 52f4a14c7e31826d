/*
 * Runs one fixed audio playlist as a scrolling list with transport buttons, a seek bar and shuffle
 * and repeat toggles, while AudioService does the actual playback. onStart binds the service and
 * registers three broadcast receivers, and onStop undoes both; playback commands are sent as
 * startService intents that carry the service's own action strings. When Playlist.isExpandable
 * reports that the resource arrays need expanding, Audio117128_PlaylistManager loads, expands and
 * saves the list in the background and reports back by broadcast; otherwise the list is built
 * directly in onCreate. Shuffle and repeat live in a SharedPreferences file and are pushed into
 * both the local playlist and the service's playlist. Track info is fetched asynchronously into
 * trackInfo* fields, which are kept in the instance state so the dialogs survive recreation.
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
 * The static helpers near the end give the separate listener, receiver, connection and task
 * classes access to this activity's private state.
 */
public class Audio117128 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sDefaultEnabled = true;
	/**
	 * Shared across instances; onCreate uses it to resolve the "classic" action bar setup.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * The file name the playlist manager uses to load, save and expand this list; the same name is
	 * passed on every request so they all use one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio117128_playlist.json";
	/**
	 * Private preferences file that holds the shuffle and repeat choices as enum names, so they
	 * persist across launches and are shared by every instance of this screen.
	 */
	private static final String PREF_FILENAME = "com.SolsaZa.Ilissa.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Prefix of the playlist path given to PlaylistBuilder, both when building directly and when
	 * expanding.
	 */
	private static final String PLAYLIST_SHORTCODE = "Audio117128";
	
	/**
	 * The receivers are created and registered in onStart, and unregistered and set back to null
	 * in onStop; the null check there keeps each start down to one registration.
	 */
	private Audio117128_AudioServiceReceiver serviceReceiver;
	
	private Audio117128_SetRingtoneReceiver ringtoneReceiver;

	private Audio117128_PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated once in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
	 * to capture the dialog's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private LoadTask metadataTask;
	
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;
	
    
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once, and onStart
	 * reapplies it to the action bar.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast, reused by showToast, so repeated toggles replace the message instead of queuing
	 * up several toasts.
	 */
	private Toast toast = null;
	/**
	 * onStop unbinds when either serviceBound or bindRequested is set, then clears both.
	 */
	boolean serviceBound = false;
	/**
	 * Set before bindService is called, so that a second onStart or playTrack does not bind again
	 * while a connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Null until it is built in onCreate or delivered by the playlist manager; most handlers check
	 * for null first.
	 */
	Playlist playlist;
	LoadTask loader;
	
	/**
	 * Feature switches checked both when the context menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean timeHidden = false;
	
	/**
	 * The lifecycle helper is notified before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Routes clicks from the transport buttons and the shuffle and repeat boxes, which onCreate
	 * wires to this listener, by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				// Clicks that arrive before the service connection is set up are ignored.
				if (audioService != null) {
					// The service is given this activity's playlist before the play intent, so
					// that the track index in the extra refers to this list.
					audioService.setPlaylist(playlist);
					audioService.preparePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Sends the playlist's current index, or 0 when there is no playlist yet.
					intent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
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
				// When the service is already playing this list it moves to the previous track
				// itself; otherwise only the local cursor moves and the adapter is refreshed to
				// show the new highlight, and playback does not start.
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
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
				// Any order other than SEQUENTIAL counts as shuffle being on, so a click switches
				// back to sequential.
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					setPlayOrder(
						PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				} else {
					setPlayOrder(
						PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode oldMode = getRepeatMode();
				
				// Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, with a toast that names the new mode.
				switch (oldMode) {
				case OFF:
					setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True for any non-null string that differs from lastBadHtml, and false for null.
	 * onPrepareDialog uses it to decide whether a live stream's metadata is fetched or an empty
	 * result is reported at once.
	 */
	private boolean isNewHtml(String sourceHtml) {
		return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
	}
	
	/**
	 * Ids passed to showDialog. The progress dialog's prepare step starts the info load, and the
	 * loaded values are displayed in DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The item whose info is being fetched. The context menu sets it before showDialog, and it is
	 * cleared when the load finishes or fails. It is saved in the instance state, so a rotation
	 * during loading restores it.
	 */
	AudioItem trackInfoItem;
	AudioService audioService;
	boolean showingTrackInfo;
	/**
	 * Filled by fillTrackInfo and by the load callbacks; onPrepareDialog hides the row of any
	 * field that is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		   trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Captured in onSaveInstanceState and re-applied by the ScrollRestorer posted in
	 * onPrepareDialog; resetTrackInfoScroll sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * volatile, so a write made on one thread is seen by reads on any other thread; it is restored
	 * from the instance state.
	 */
	volatile String lastBadHtml;
	boolean cacheServiceBound;
	/**
	 * Decides whether onCreate builds the list directly or goes through the playlist manager, and
	 * whether onRestart and onStop reload or save it.
	 */
	private boolean playlistExpandable;
	/**
	 * The info load that is in flight, if any; onDestroy cancels it.
	 */
	LoadTask loadTask;
	/**
	 * The refresh action stays in the options menu only while this is true.
	 */
	private boolean needsRefresh;
	/**
	 * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu applies
	 * it once the refresh item is available.
	 */
	private boolean startProgressOnReady;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Dialogs made here are cached by the managed dialog mechanism and reused, so content that
	 * changes between showings is set in onPrepareDialog instead.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory;
		
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			factory = LayoutInflater.from(this);
			// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
			// inflated content.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio117128_TrackInfoOkListener(this))
					.setOnCancelListener(new Audio117128_TrackInfoCancelListener(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			// An indeterminate spinner, because the load does not report progress.
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new Audio117128_TrackInfoLoadCancelListener(this));
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
				
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id ==  DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set; that flag is also saved and
			// restored with the instance state.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (tv != null) {
					// A null or empty title is replaced by a placeholder instead of leaving the
					// row blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				// Artist, album, year, stream info and description all follow one pattern: the
				// heading, divider and value are shown together when the value is non-empty, and
				// all set to GONE otherwise so no empty gap is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				value = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				value = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				value = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);
						
						// The scroll position is restored in a posted runnable because the
						// ScrollView has not been laid out yet while the dialog is being prepared,
						// and scrolling before layout would have no effect.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (sv != null) {
							sv.post(new Audio117128_ScrollRestorer(this, sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Copied into a local so that the callbacks created below keep this item even if the
			// field changes.
			final AudioItem item = trackInfoItem;
			
			if (item != null) {
				// For a live stream, stream metadata is fetched from the URI unless the URI equals
				// lastBadHtml, in which case an empty result is handed straight to onTrackLoaded.
				if (item.getType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						trackInfoItem = item;
						MetadataLoadTask task = new MetadataLoadTask(new Audio117128_ShoutcastInfoCallback(this, item));
						loadTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						onTrackLoaded(item, LoadResult.empty());
					}
				} else {
					trackInfoItem = item;
					final Audio117128_TrackTagCallback callback = new Audio117128_TrackTagCallback(this, item);
					
					// An asset is opened relative to the playlist folder: folder "music" with URI
					// "a.mp3" opens "music/a.mp3", while a null or empty folder uses the URI as it
					// is.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						
						loadTask = assetTask;
						
						try 
						{
							String file = item.getUri();
							String folder = playlist.getFolder();
				
							if (folder != null && !"".equals(folder))
							{
								file = folder + "/" + file;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(file);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							
							if (handler != null)
					        {
								handler.post(new Audio117128_UntaggedTrackInfoRunnable(this, item));
					        }
						}
					} else {
						// Anything that is neither a live stream nor an asset is read from its URI
						// by RemoteLoadTask.
						RemoteLoadTask task = new RemoteLoadTask(callback);
						loadTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// A null item means there is nothing to look up, so an error toast is posted
				// instead.
				if (handler != null)
		        {
		        	handler.post(new Audio117128_TrackInfoErrorToast(this));
		        }
			}
		}
	}
	
	/**
	 * Clears the pending request so a new one can start, then posts the display step to the UI
	 * thread; it is reached both directly from onPrepareDialog and through
	 * requestTrackInfoDisplay.
	 */
	private void onTrackLoaded(AudioItem requestedTrack, LoadResult result) {
		loadTask = null;
		trackInfoItem = null;

		if (handler != null)
        {
        	handler.post(new Audio117128_ShoutcastInfoRunnable(this, requestedTrack, result));
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share intent is built when the menu is created, so it describes the track that is
		// current at that moment.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
				
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The default menu is inflated after the list menu, so its items come after the list's
		// items.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept and remembered for showProgress and hideProgress; a spinner
		// requested before the menu existed is started now.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressOnReady) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		// The shuffle entries leave handled false, so they are also passed to ActionBarHelper and
		// the superclass. The repeat entries count as handled only when a playlist exists.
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
			setPlayOrder(PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		// Each handler is tried in order: this activity's switch, then ActionBarHelper, then the
		// superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

    	if (item != null) {
    		SubMenu sm = item.getSubMenu();
    		
    		if (sm != null) {
    			int checkId = R.id.shuffle_mode_off;
    			PlayOrder mode = getPlayOrder();
    			
    			if (mode == PlayOrder.SEQUENTIAL) {
    				checkId = R.id.shuffle_mode_off;
    			} else {
    				checkId = R.id.shuffle_mode_on;
    			}
    			item = sm.findItem(checkId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	
    	if (item != null) {
    		SubMenu sm = item.getSubMenu();
    		
    		if (sm != null) {
    			int checkId = R.id.repeat_mode_off;
    			RepeatMode mode = getRepeatMode();
    	    	
    			switch (mode) {
    			case OFF:
    				checkId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				checkId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				checkId = R.id.repeat_mode_all;
    				break;
    			default:
    				checkId = R.id.repeat_mode_off;
    			}
    			item = sm.findItem(checkId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the service is prepared, the text comes from its now-playing text (skipping the "no
	 * track" placeholder), followed by the URI if the item shows its URI. Otherwise it comes from
	 * the local current item. If both are empty, it falls back to "listening to" with the app
	 * title.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		
		if (audioService != null && audioService.isPrepared()) {
			String name = audioService.getNowPlayingText();
			if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, name);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying = nowPlaying + item.getUri();
			}
		} else {
			// A current index of -1 means no track is selected, so the local item is skipped.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}
		
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
		
		return shareIntent;
	}
	
	// Builds the "listening to" text: the title with artist, album and year in parentheses.
	private String buildNowPlayingText(AudioItem item) {
		String text;
		
		if (item != null) {
			text = item.getTitle();
			
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Example: title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)"; with no artist, album or year the title is used alone.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					
					if (hasArtist) {
						details = details + artist;
						
						if (hasAlbum) {
							details = details + ", " + album;
						}
						
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					
					text = details + ")";
				}
				
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				// With no title, the URI is used on its own, and an empty URI yields "".
				String location = item.getUri();
				
				if (location != null && location.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		
		// Empty text is returned unwrapped, so callers can detect it and put their own fallback in
		// its place.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}
	
	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony available when the type is RINGTONE. Only then does SetRingtoneService
	 * receive the item, the folder and the type; its result comes back as a broadcast to
	 * ringtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
    
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int groupId = item.getGroupId();
		int index = item.getItemId();
		
		// An item id of -1 does not belong to a row, so the platform handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		index += listOffset;
		
		switch (groupId) {
		case CONTEXT_MENU_GROUP_AS_RINGTONE:
			if (ringtoneEnabled) {
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_GROUP_AS_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_GROUP_AS_ALARM_SOUND:
			if (alarmEnabled) {
				setRingtone(index, RingtoneManager.TYPE_ALARM);
			}
			break;
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem itemObj = playlist.getItem(index);
				
				if (itemObj != null) {
					itemObj.getType().isLiveStream();
					
					// The stored item is picked up by onPrepareDialog, which the showDialog call
					// below triggers and which starts the load.
					trackInfoItem = itemObj;
					
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				
				if (playlist != null) {
					AudioItem itemObj = playlist.getItem(index);
					
					if (itemObj != null) {
						String nowPlaying = buildNowPlayingText(itemObj);
						
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem itemObj = playlist.getItem(index);
				
				if (itemObj != null) {
					if (itemObj.isCacheable() && !itemObj.getType().isLiveStream()) {
						// Uses the bound cache service when it is available; otherwise it sends a
						// DOWNLOAD intent to AudioCacheService. The autoplay flag is true here and
						// false for cache-only.
						if (cacheService != null) {
							cacheService.startDownload(itemObj.getUri(), false, true);
						} else {
							String iri = itemObj.getUri();
							Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", iri);
							intent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_CACHE_ONLY:
			if (playlist != null) {
				AudioItem itemObj = playlist.getItem(index);
				
				if (itemObj != null) {
					if (itemObj.isCacheable() && !itemObj.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(itemObj.getUri(), false, false);
						} else {
							String iri = itemObj.getUri();
							Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", iri);
							intent.putExtra("com.SolsaZa.Ilissa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_CANCEL_CACHE:
			// Cancelling needs the bound cache service, because no intent fallback is used for it.
			if (playlist != null && cacheService != null) {
				AudioItem itemObj = playlist.getItem(index);
				
				if (itemObj != null) {
					cacheService.cancelDownload(itemObj.getUri());
				}
			}
			break;
		case CONTEXT_MENU_GROUP_DELETE_CACHED:
			if (playlist != null) {
				AudioItem itemObj = playlist.getItem(index);
				
				if (itemObj != null) {
					if (cacheService != null) {
						cacheService.deleteCached(itemObj.getUri());
					} else {
						String iri = itemObj.getUri();
						Intent intent = new Intent("com.SolsaZa.Ilissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SolsaZa.Ilissa.extra.FROM_URI", iri);
						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_PLAY_FROM_HERE:
			playTrack(index);
			break;
		case CONTEXT_MENU_GROUP_PLAY_THIS_TRACK_ONLY:
			playTrack(index);
			break;
		case CONTEXT_MENU_GROUP_PAUSE:
			// Pause and stop only act when the service is playing this playlist and the chosen row
			// is its current track; auto-resume is switched off first.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.preparePlaylist();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.preparePlaylist();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_GROUP_RESET_POSITION:
			// For the track that is playing now, the service also seeks to 0; in every case with a
			// cache service the saved progress for that URI is reset to 0. The list is redrawn
			// only when something was actually reset.
			if (audioService != null && playlist != null) {
				boolean changed;
				
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.preparePlaylist();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				} else {
					changed = false;
				}
				
				if (changed) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers in this class only pass RINGTONE, NOTIFICATION or ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		String localTypeName = null;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			localTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			localTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			localTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return localTypeName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the listState field, not only written to the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		
		// Only written while a load is pending, so that onCreate knows there is track info to
		// restore.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is showing; onCreate reads it
		// with a default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressOnReady);
		outState.putBoolean(NEEDS_REFRESH_ACTION_KEY, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		// The status text is saved so that onCreate can put the title line back.
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			
			PlaylistState state = Audio117128_PlaylistManager.readStatus(this);
			
			if (state == PlaylistState.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistState.SAVED) {
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Stores the scroll position and player state so that updateListView can restore them
		// later.
		saveListPosition();
		retainingConfig = false;
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// Applied once and then cleared, so later resumes do not jump back to an old scroll
		// position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart and before onResume, so the state read here is applied by onResume.
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

    /**
     * 24 h × 3600 s × 1000 ms = 86,400,000 ms, the maximum age passed when loading the saved
     * playlist file.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.audio_list);
    	
    	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    	
    	if (controlsStub != null) {
    		controlsStub.setLayoutResource(R.layout.music_controls);
    		// With NO_ID as the inflated id, the inflated controls keep the ids from their own
    		// layout, so the findViewById calls below can find them.
    		controlsStub.setInflatedId(ViewStub.NO_ID);
    		View controls = controlsStub.inflate();
    		
    		if (controls == null) {
    			controlsStub.setVisibility(View.GONE);
    		} else {
    			TextView tv = (TextView) controls.findViewById(R.id.track_title);
    			
    			if (tv != null) {
    				try {
    					// parseColor throws IllegalArgumentException on bad input; the exception
    					// is ignored and the default text color stays.
    					tv.setTextColor(ColorParser.parseColor("#bebebe"));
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
    	
    	ImageButton button = (ImageButton) findViewById(R.id.prev);
    	
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	
    	button = (ImageButton) findViewById(R.id.next);
    	
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	
    	View box = findViewById(R.id.indicator_shuffle_box);
    	
    	if (box != null) {
    		box.setOnClickListener(this);
    	}
    	
    	box = findViewById(R.id.indicator_repeat_box);
    	
    	if (box != null) {
    		box.setOnClickListener(this);
    	}
    	
    	if (themeId == -1) {
    		themeId = ActionBarHelper.getThemeId(this);
    	}
    	
    	ActionBar actionBar = getSupportActionBar();
    	
    	if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, themeHelper.resolve(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
	
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio117128_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		
		if (frosting != null) {
			// ARGB 0x7f333333: an alpha of 0x7f (127 of 255, about half) over dark grey, so the
			// background image shows through dimmed.
			frosting.setBackgroundColor(0x7f333333);
		}
		
		boolean restoringTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			
	    	trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
	    	
	    	// True when a load was pending or the info dialog was up at save time; it stops the
	    	// age limit from being used below.
	    	restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
	    	
	    	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		// Only a fresh start, with no saved state, may auto-start the first track in
		// updateListView.
		needsInitialSeek = (savedInstanceState == null);
		
		// When the manager is not already loading or expanding, this decides how the list is
		// obtained: an expandable list is loaded with the 24-hour limit, or with 0 while track
		// info is being restored; otherwise the list is built directly and shown.
		if (!Audio117128_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio117128_track_types,
				R.array.Audio117128_track_files
			);
			
			if (playlistExpandable) {
				needsRefresh = true;
				
				long expMillisecs = 0;
				
				if (!showingTrackInfo && !restoringTrackInfo) {
					expMillisecs = PLAYLIST_EXPIRATION_MILLISECS;
				}
				
				loadPlaylist(expMillisecs);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				
				playlist = builder
					.setPath(PLAYLIST_SHORTCODE + "/playlist_572723_605300_117128")
					.setTracks(
						this,
						R.array.Audio117128_track_files,
						R.array.Audio117128_track_titles,
						R.array.Audio117128_track_descriptions,
						R.array.Audio117128_track_types
					)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlayOrder(getPlayOrder())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				
				updateListView(lv);
			}
		} else {
			// The manager is busy: expandability is recomputed only on a fresh start, and the
			// spinner is shown while an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio117128_track_types,
					R.array.Audio117128_track_files
				);
				
				needsRefresh = playlistExpandable;
			}
			
			if (Audio117128_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ActivitySetup.apply(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		if (loadTask != null) {
			// Cancelled with interruption allowed, so a blocked read in the task can be stopped.
			loadTask.cancel(true);
			loadTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		// Clears the drawables so the view no longer holds the background bitmap after
		// destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		
		ActionBar ab = getSupportActionBar();
		ActionBarHelper.updateTheme(ab, themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent serviceIntent = new Intent("com.SolsaZa.Ilissa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
			
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED");
			filter.addAction("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED");
			filter.addAction("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED");
			filter.addAction("com.SolsaZa.Ilissa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new Audio117128_AudioServiceReceiver(this);
			
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SolsaZa.Ilissa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio117128_SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio117128_PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio117128_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so that updatePlaybackUi and setTrackTitle look them up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		
		ActivityLifecycleHelper.onStop(this);
	}
	
	/**
	 * Cached on first lookup by setTrackTitle. It is set to null in onStop and in playTrack so
	 * that updatePlaybackUi rereads the service's now-playing text.
	 */
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	SeekBar seekBar;
	/**
	 * Posted to the seek bar one second ahead by updatePlaybackUi while the service is playing.
	 */
	Runnable progressRunnable = new Audio117128_SeekBarUpdater(this);
	private Parcelable listState;
	
	static final String LIST_STATE_KEY = "listState";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * When true, updateListView starts track 0 if the service is stopped, or paused on a different
	 * playlist, and then sets it to false.
	 */
	boolean needsInitialSeek;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Each group id names a context action, while the item id carries the row position.
	 */
	private static final int CONTEXT_MENU_GROUP_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_HERE = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_THIS_TRACK_ONLY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = acmi.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, acmi.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_AS_RINGTONE, acmi.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_AS_NOTIFICATION_SOUND, acmi.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_AS_ALARM_SOUND, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, acmi.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the adapter the first time and after that only swaps in the new playlist. It
	 * restores the saved scroll position, where missing keys give row 0 at offset 0, and runs the
	 * one-time initial seek.
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio117128));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
			}
			
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			
			if (pref != null) {
				// Values written by saveListPosition into this activity's own preferences.
				int index = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, top);
			}
			
			if (needsInitialSeek && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if ((audioService.isStopped()) || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				
				needsInitialSeek = false;
			}
		}
	}
	
	/**
	 * Also clears a pending start request, so a later onCreateOptionsMenu does not bring the
	 * spinner back.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	
		startProgressOnReady = false;
	}

	/**
	 * Added to list positions to turn them into playlist indexes in the click, context menu and
	 * selection handlers.
	 */
	private int listOffset;
	private MenuItem refreshItem;

    String statusText;
    
    /**
     * statusText is saved with the instance state, so the title line can be restored after
     * recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	final void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is recorded and onCreateOptionsMenu
	 * applies it.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Builds an empty playlist with this screen's path and modes, hands it to the manager through
	 * its static setter, then asks the manager to expand it from the track resource arrays and
	 * save it afterwards. The result arrives as a broadcast to playlistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio117128_PlaylistManager.class);
		Playlist mPlaylist = new PlaylistBuilder(this)
			.setPath(PLAYLIST_SHORTCODE + "/playlist_572723_605300_117128")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		if (mPlaylist != null) {
			Audio117128_PlaylistManager.setPlaylist(mPlaylist);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio117128_track_files
			);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio117128_track_titles
			);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio117128_track_descriptions
			);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio117128_track_types
			);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
			);
			
			intent.putExtra(
				"com.SolsaZa.Ilissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
			
			startService(intent);
			
			showProgress();
		} else {
			// When no playlist could be built, the existing list is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent, because the intent itself carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.SAVE", null, this, Audio117128_PlaylistManager.class);
		intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio117128_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The age limit in milliseconds is passed on to the manager with the file name.
	 */
	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.LOAD", null, this, Audio117128_PlaylistManager.class);
		intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * True only when the service is connected and is playing the same playlist as this activity.
	 */
	final boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		// With no telephony manager available, the device counts as having telephony, so the
		// ringtone option is not hidden.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tmgr == null) || (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = position + listOffset;
		
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Sets the playlist cursor, then needs both an adapter item and the service before doing
	 * anything more. It gives the service this playlist, turns off auto-resume and sends the play
	 * intent with the index; it binds if not yet bound, and otherwise redraws the controls
	 * straight away.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem track = (AudioItem) getListAdapter().getItem(index);
		
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.preparePlaylist();
			audioService.setAutoResume(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", index);
            startService(serviceIntent);
			// Cleared so that updatePlaybackUi reloads the title from the service.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Reads the stored name with SEQUENTIAL as the default; valueOf throws
	 * IllegalArgumentException for a name that matches no constant. The playlist and service
	 * fallbacks are used only when no preferences object is returned.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder order = null;
		SharedPreferences pref = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			order = PlayOrder.valueOf(pref.getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}
		
		if (order == null) {
			if (playlist != null) {
    			order = playlist.getPlayOrder();
    		} else if (audioService != null) {
    			order = audioService.getPlayOrder();
    		} else {
    			order = PlayOrder.SEQUENTIAL;
    		}
		}
		
		return order;
	}
	
	/**
	 * Same lookup as getPlayOrder, for the repeat mode, with OFF as the default.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences pref = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			mode = RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
    			mode = playlist.getRepeatMode();
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		} else {
    			mode = RepeatMode.OFF;
    		}
		}
		
		return mode;
	}

	private void updateShuffleIcon(PlayOrder order) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (icon != null) {
			switch (order) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the order to the local playlist, reshuffling it for SHUFFLE. The service's playlist
	 * is reshuffled only when there is no local list or its order differs from the local one. The
	 * choice is then stored with a synchronous commit and a toast is shown if a message was given.
	 */
	private void setPlayOrder(PlayOrder order, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			
			if (order == PlayOrder.SHUFFLE) {
				boolean isUpdateNeeded = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
				
				if (isUpdateNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(order);
		
		SharedPreferences pref = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, order.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (icon != null) {
			switch (mode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, updates the icon, stores the mode,
	 * and shows a toast only when a message is given.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIcon(mode);
		SharedPreferences pref = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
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
	}
	
	/**
	 * The seek bar is enabled only while the service is playing this playlist. A position or
	 * duration of -1 is shown as 0 and "0:00". The next progress update is scheduled one second
	 * ahead only while playing, and the seek listener is attached again on every call.
	 */
	final void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					int progressSecs = -1;
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					progressSecs = audioService.getPosition();
					
					if (progressSecs != -1) {
						seekBar.setProgress(progressSecs);
						setTimeCurrent(TimeFormatter.format(progressSecs));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					
					progressSecs = audioService.getDuration();
					
					if (progressSecs != -1) {
						setTimeTotal(TimeFormatter.format(progressSecs));
					} else {
						setTimeTotal("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new Audio117128_SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only while playing and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stores the first visible row and its pixel offset; a top of -20 means that row is scrolled
	 * 20 px up, which setSelectionFromTop reproduces. It also stores the player state and current
	 * track whenever a playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
	    int top = (listItem == null) ? 0 : listItem.getTop();
	    SharedPreferences pref = getPreferences(MODE_PRIVATE);

	    if (pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
	    	
	    	if (editor != null) {
	    		editor.putInt("listIndex", index);
	    		editor.putInt("listTop", top);
	    		
	    		if (playlist != null) {
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		
	    		editor.commit();
	    	}
	    }
	}
	
	// Accessors used by the listener, connection and task classes of this activity.
	
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}
	
	static void refreshList(Audio117128 activity, ListView listView) {
		activity.updateListView(listView);
	}
	
	/**
	 * For a live stream result the title gets a blank line and the song title appended when there
	 * is one. The stream block lists online or offline status (a non-zero stream status counts as
	 * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * set to empty so their rows are hidden.
	 */
	static void fillTrackInfo(Audio117128 activity, AudioItem item, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			String property = System.getProperty("line.separator");
			
			if (result.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + property + property + result.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			activity.trackInfoShoutcast = new StringBuilder()
					.append(result.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline)).append(property)
					.append(activity.getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()))).append(property)
					.append(activity.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.getPeakListeners()))).append(property)
					.append(activity.getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.getMaxListeners()))).append(property)
					.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
					.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}
	
	static boolean cachingEnabled() {
		return true;
	}
	
	/**
	 * True only when the cache service is bound, the location is non-empty and the cached file
	 * exists on disk.
	 */
	static boolean isCached(Audio117128 activity, String location) {
		return activity.cacheService != null && location != null && location.length() > 0
				&& new File(activity.cacheService.getFilePath(location)).exists();
	}
	
	static void requestTrackInfoDisplay(Audio117128 activity, AudioItem item, LoadResult result) {
		activity.onTrackLoaded(item, result);
	}
	
	// Hands a newly loaded playlist to the service, keeping the track that is playing.
	static void syncServicePlaylist(Audio117128 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				// If the service's list differs from the activity's list and is not the same
				// playlist as the new one, the method returns without giving it to the service.
				// Otherwise the index of the track now playing is found in the new list, by item
				// and then by URI.
				if (!servicePlaylist.matches(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only when it points at the item the
					// service reports as current.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem current = activity.audioService.getCurrentItem();
						
						if (current != null) {
							index = newPlaylist.indexOf(current);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Whenever the service has a playlist, its state is copied onto the new one before
				// the swap.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.preparePlaylist();
		}
	}
	
	static void showPlayingState(Audio117128 activity, boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}
	
	static boolean metadataLoggingEnabled() {
		return false;
	}
	
	static boolean isUnseenHtml(Audio117128 activity, String sourceHtml) {
		return activity.isNewHtml(sourceHtml);
	}
	
	static boolean trackInfoEnabled() {
		return true;
	}
	
	/**
	 * Sets the stored scroll to 0 and returns 0.
	 */
	static int resetTrackInfoScroll(Audio117128 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	static boolean trackInfoLoggingEnabled() {
		return false;
	}
	
	static AudioItem clearTrackInfoItem(Audio117128 activity) {
		activity.trackInfoItem = null;
		return null;
	}
	
	static LoadTask clearLoadTask(Audio117128 activity) {
		activity.loadTask = null;
		return null;
	}
	
	static void stopTimeBlink(Audio117128 activity) {
		// Stopping the blink also makes the time visible again, so it does not stay hidden after
		// the blink stops.
		if (activity.playbackControls != null && activity.timeCurrentView != null) {
			activity.playbackControls.stop();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the bar to 0 and the current time to "0:00", looking up the seek bar first if it is not
	 * cached.
	 */
	static void resetSeekBar(Audio117128 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		
		activity.setTimeCurrent("0:00");
	}
	
	static void startTimeBlink(Audio117128 activity) {
		if (activity.playbackControls != null) {
			activity.playbackControls.start();
		}
	}
	
	static void refreshIndicators(Audio117128 activity) {
		activity.updateShuffleIcon(activity.getPlayOrder());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}
	
	static void playFirstTrack(Audio117128 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearInitialSeek(Audio117128 activity) {
		activity.needsInitialSeek = false;
		return false;
	}
	
	static LoadTask clearLoader(Audio117128 activity) {
		activity.loader = null;
		return null;
	}
	
	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection playbackConnection = new Audio117128_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio117128_CacheServiceConnection(this);
	/**
	 * Stays null when no cache service is bound; the cache actions then fall back to sending
	 * intents or do nothing.
	 */
	AudioCacheService cacheService;
	/**
	 * Blinks the current time display through the time-blink runnable; startTimeBlink and
	 * stopTimeBlink drive it.
	 */
	PlaybackControls playbackControls = new PlaybackControls(new Audio117128_TimeBlinkRunnable(this));

	
}
