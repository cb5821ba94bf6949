/*
 * Binds a playlist's items to single-TextView rows, each showing the item's title, and forwards
 * taps and long presses on a row to the listener with the item bound to it.
 */
package com.el.alfa.aslam;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a playlist's items, one title each; a tap or a long press goes to the listener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    interface Listener {
        void onItemClick(AudioItem item);

        void onItemLongClick(AudioItem item);
    }

    private final Listener listener;
    /**
     * Starts empty, so the grid shows no rows until show is called.
     */
    private List<AudioItem> items = new ArrayList<AudioItem>();

    PlaylistAdapter(Listener listener) {
        this.listener = listener;
    }

    void show(Playlist playlist) {
        // Keeps a reference to the playlist's own list, so later changes to playlist.items appear
        // after the next notify.
        items = playlist.items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of R.layout.item must be a TextView, because it is cast to one.
        return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The holder records the item at each bind, so after a recycle a click reports the item
        // now on screen.
        holder.item = items.get(position);
        holder.title.setText(holder.item.title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        Holder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(item);
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
