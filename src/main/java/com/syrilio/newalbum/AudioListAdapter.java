/*
 * Connects a Playlist to RecyclerView rows and sends row taps and long presses back to the screen
 * by track index. The adapter holds only the list reference. It reads the list's current index and
 * its state field on each bind, so rows change only when something calls setPlaylist or a notify
 * method. Without a list it shows no rows.
 */
package com.syrilio.newalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The album's rows: title and description; the list's current track is marked with a "▶ " prefix
 * while its list plays, is paused or is preparing. A tap selects the track, a long press opens the
 * context menu the provider fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuProvider {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    static final String PLAYING_MARK = "\u25B6 ";

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener listener;
    private final ContextMenuProvider menuProvider;
    /**
     * May be null; getItemCount then gives 0, so onBindViewHolder is never reached with a null
     * list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener listener, ContextMenuProvider menuProvider, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, since the new list can differ from the old in every row and in its count.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // state is the copy that AudioService.setState writes into the list. For example, with
        // current index 2 and state Paused, row 2 reads "▶ Title" and the other rows show plain
        // titles.
        boolean marked = playlist.isCurrent(position) && playlist.state != AudioService.State.Stopped;
        holder.title.setText(marked ? PLAYING_MARK + item.title : item.title);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or rebound, and the listener gets that value as it is.
            listener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The index can also be NO_POSITION here, for the same reason as in onClick.
            menuProvider.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
