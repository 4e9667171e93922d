/*
 * Supplies one list row per track of a Playlist, which may be replaced or null. getView inflates a
 * row or reuses one, sets the track's title, and gives an icon only to the current track's row,
 * chosen from the playlist's player state.
 */
package com.talritor.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows for the tracks of a playlist; row i is playlist index i. The current track's row
 * shows the player state of the playlist.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutRes;
    /**
     * Null gives an empty list; setPlaylist may replace it at any time.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the list ask for counts and rows again, so rows built from the old playlist are
        // redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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
        // A row the list passes back is reused, so every view in it is set again on each call.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        }
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.list_row_title)).setText(item.getTitle());
        // Zero clears the icon, which a reused row may still show from an earlier track.
        int icon = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.getPlayerState()) {
            // Preparing shares the playing icon; every other state leaves the icon cleared.
            case Preparing:
            case Playing:
                icon = R.drawable.ic_list_row_playing;
                break;
            case Paused:
                icon = R.drawable.ic_list_row_paused;
                break;
            default:
                break;
            }
        }
        ((ImageView) row.findViewById(R.id.list_row_icon)).setImageResource(icon);
        return row;
    }
}
