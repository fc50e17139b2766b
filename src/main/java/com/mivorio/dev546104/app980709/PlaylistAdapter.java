/*
 * Shows a Playlist's tracks as RecyclerView rows, reading every row's item through the playlist it
 * holds. With no playlist there are no rows. setPlaylist swaps the list and redraws all rows. Each
 * RowHolder sends taps and context-menu requests back to the listeners given at construction,
 * along with its current adapter position.
 */
package com.mivorio.dev546104.app980709;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the screen's row layout: the track's title (R.id.row_title),
 * its description (R.id.row_description) and a mark on the playlist's current track
 * (R.id.row_now_playing). A tap hands the screen the row's position; a long press opens the
 * row's context menu, which the screen fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItemCount and getItem then report no rows and no item.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
                           OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the whole list is replaced at once rather than changed item
        // by item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // Falls back to the uri when the title is null or empty: an item with title "" and uri
            // "a.mp3" shows "a.mp3". A missing item shows no text.
            holder.title.setText(item != null && item.title != null && item.title.length() > 0
                    ? item.title : (item != null ? item.uri : null));
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // GONE removes the empty description's space from the row, unlike the INVISIBLE used
            // for the now-playing mark.
            holder.description.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        if (holder.nowPlaying != null) {
            // INVISIBLE keeps the mark's space in every row. isCurrentIndex is false for -1, so a
            // playlist with no current track marks no row.
            holder.nowPlaying.setVisibility(playlist != null && playlist.isCurrentIndex(position)
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            // The row layout may lack any of these ids; findViewById then gives null, which
            // onBindViewHolder checks before each use.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or rebound. It is passed on unchanged, so the listener must check it.
                clickListener.onRowClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
