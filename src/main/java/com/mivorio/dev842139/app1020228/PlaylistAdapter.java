/*
 * Feeds a RecyclerView from a Playlist that may be null, in which case the list has no rows. Each
 * row's holder is built once per inflated view and registers itself for taps and context menus. It
 * looks up the adapter position only when an event arrives, so a recycled row reports the track it
 * now shows. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: each track's title and description, the current track
 * marked. A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) for a
     * row whose data is being changed.
     */
    public interface TrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItemCount then reports 0, so no row is ever bound against a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // The null result only covers the null playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are read.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Calls the playlist directly without a null check: binding only happens when getItemCount
        // is above 0, which needs a non-null playlist.
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same layout
        // whether current or not.
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Marks the current row with the activated state, which state-list drawables on the row
        // can react to.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
