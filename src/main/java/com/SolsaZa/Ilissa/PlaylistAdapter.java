/*
 * Shows a Playlist in a list view, one row per track with its title, and the current track in
 * bold. setPlaylist swaps the data and redraws the list.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Lists a playlist's tracks with the screen's row layout; the current track shows in bold. */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no playlist the list has no rows, so getView, which reads the playlist without a
        // null check, is asked for none.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. The row layout must hold a TextView with the id
        // android.R.id.text1.
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        AudioItem item = playlist.getItem(position);
        text.setText(item != null ? item.getTitle() : "");
        // The typeface is set on every call, so a recycled row does not keep the bold of the track
        // it showed before.
        text.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
