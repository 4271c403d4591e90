/*
 * Adapts a Playlist to a RecyclerView. Each row shows a track's title, and the row at the current
 * index is marked selected and shows the playing indicator. Listeners are attached once, when a
 * holder is created, and read the holder's adapter position when the event happens, so a recycled
 * row reports the index it shows now. setPlaylist swaps the list and redraws every row.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a playlist, with the current track marked. A tap and a long press
 * (context menu) are handed to the listeners with the row's index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View playingIndicator;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            playingIndicator = view.findViewById(R.id.playing_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never asked to bind one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time; it can be RecyclerView.NO_POSITION (-1) while
                // the row's data is changing, and that value is passed on as it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // The current row is marked twice: through the view's selected state and through the
        // indicator.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or not
        // a row is current.
        holder.playingIndicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
