/*
 * Applies playlist manager broadcasts to the activity. A loaded or expanded playlist replaces the
 * activity's playlist but keeps the current repeat mode and play order. It then refreshes the list
 * and mode icons and is handed to the audio service if that service had no playlist or one
 * matching the old playlist. A playlist that failed to load triggers an expansion, and an
 * expansion error stops the refresh animation. Only the loaded path saves the playlist file,
 * refreshes the seek bar and may restart the time blink.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts sent by the playlist manager. */
public class Audio117122_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio117122 activity;
	
	public Audio117122_PlaylistManagerReceiver(Audio117122 audioActivity) {
		
		super();
		activity = audioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		// Parse the received intent and handle the associated action
		if ("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
	        // This is computed before activity.playlist is replaced, so the match is tested
	        // against the old playlist; evaluated after the assignment, it would compare the new
	        // one.
	        boolean updateService = 
	        	activity.audioService != null && 
	        	(
	        		activity.audioService.getPlaylist() == null || 
	        		activity.audioService.getPlaylist().matches(activity.playlist));
			
			// Keep the current repeat mode and play order for the new playlist
			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder mode = activity.getPlaylistMode();
			Playlist retrieved = 
				Audio117122_PlaylistManager.getCurrentPlaylist();
			// If the manager returns no playlist, the activity keeps its current one and nothing
			// is refreshed.
			if (retrieved != null) {
				activity.playlist = retrieved;
				
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(mode);
				
				activity.applyLoadedPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIcons();
				
		        activity.savePlaylistFile();

				// A service holding a different playlist keeps it; only an empty or matching
				// service is switched and re-prepared.
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.preparePlaylist();
				}

				activity.refreshSeekBar();
				
				// The time label blinks only when this activity's playlist is the one paused in
				// the service.
				if (activity.audioService != null && 
					activity.isPlayingPlaylist() && 
					activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		}
		else if ("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Ask the manager to expand the playlist, since it couldn't
			// be loaded from file
			activity.expandPlaylist();
		}
		else if ("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
	        boolean updateService = 
	        	activity.audioService != null && 
	        	(
	        		activity.audioService.getPlaylist() == null || 
	        		activity.audioService.getPlaylist().matches(activity.playlist));
			
			// Keep the current repeat mode and play order for the new playlist
			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder mode = activity.getPlaylistMode();
			Playlist retrieved = 
				Audio117122_PlaylistManager.getCurrentPlaylist();
			// Unlike the loaded path, the refresh animation below is hidden even when the manager
			// returned no playlist.
			if (retrieved != null) {
				
				activity.playlist = retrieved;
				
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(mode);
				
				activity.applyLoadedPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIcons();

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.preparePlaylist();
				}

			}
			// Hide the refresh button animation
			activity.hideRefreshProgress();
		}
		else if ("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		}
		else if ("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			// The extra must hold the exact name of a PlaylistState constant, since Enum.valueOf
			// throws IllegalArgumentException for any other name; a missing extra is ignored.
			String statusName = 
				intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS");
			
			if (statusName != null) {
				
				PlaylistState status = PlaylistState.valueOf(statusName);
				switch (status) {
				
				// Only an expansion error is handled; every other state is ignored.
				case ERROR_EXPANDING:
					// Hide the refresh button animation
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
