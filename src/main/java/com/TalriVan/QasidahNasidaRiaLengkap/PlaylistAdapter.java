/*
 * Binds a Playlist to the rows of a RecyclerView. The screen supplies the playlist, a row layout
 * and two callbacks. onCreateViewHolder wires each row's tap and context menu to those callbacks,
 * passing the row's position at the moment of the event. onBindViewHolder fills the title, the
 * description and a play-state icon from the playlist's current index and playerState. setPlaylist
 * swaps the data and rebinds every row, and a null playlist gives an empty list.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. The current row is highlighted and shows whether
 * the player plays or pauses it. A tap and the row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's three views. Each may be null when the row layout has no view with that id,
     * which is why binding checks each one before using it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView state;
        private final TextView title;
        private final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.row_state);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * The layout inflated for every row, so different screens can use different rows with the same
     * adapter.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapter.ItemClickListener clickListener,
                           PlaylistAdapter.ItemLongClickListener longClickListener, Playlist playlist,
                           int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * notifyDataSetChanged rebinds all rows, since the count, the items and the current row may
     * all differ in the new playlist. Null is allowed and empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured when the holder is created,
                // because a recycled holder shows different positions over its life.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // No screen registers its list for context menus, so each row raises its own.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                longClickListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only the playlist's current index is highlighted and gets a state icon; every other row
        // is treated as Stopped.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The activated state lets the row layout's backgrounds mark the current row.
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item == null || TextUtils.isEmpty(item.title)
                ? context.getString(R.string.track_has_no_title) : item.title);
        }
        if (holder.description != null) {
            boolean hasDescription = item != null && !TextUtils.isEmpty(item.description);
            holder.description.setText(hasDescription ? item.description : "");
            // GONE lets the row shrink to the title alone when there is no description.
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            // For example, with the current index at 3 and playerState Preparing, row 3 shows the
            // play arrow and all other rows hide the icon.
            AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned with
                // the rows that show an icon.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
