/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the audio_list_item layout, reading
 * each row's track from the playlist by its position. Taps and long presses are passed on as the
 * row's position to the two listeners given at construction. Replacing the playlist through
 * setPlaylist redraws every row.
 */
package com.talveno.lulu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's row
 * is marked. A tap on a row plays it and a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the whole track list may differ, and it also redraws
        // the current-track mark.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The 0 color clears the mark on a recycled row that once showed the current track.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position)
                ? context.getResources().getColor(R.color.current_track) : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, so rows must be rebound, for example
                // through setPlaylist, whenever tracks move.
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A missing playlist shows an empty list, so onBindViewHolder is never reached without
        // one.
        return playlist != null ? playlist.size() : 0;
    }
}
