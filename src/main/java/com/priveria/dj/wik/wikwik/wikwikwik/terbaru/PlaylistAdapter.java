/*
 * Adapts a Playlist to a RecyclerView. It inflates one row layout per holder and binds each row's
 * title, description and current-track mark from the list. Listeners are attached once per holder
 * and read the holder's position at event time. The list can be swapped or cleared at any time.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in a RecyclerView, one row per track. Taps and context menus are
 * handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleText;
		final TextView descriptionText;

		ViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			descriptionText = (TextView) itemView.findViewById(R.id.description_text);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Swaps the list shown; null shows no rows.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		// Rebinds every row, since the new list may differ in size and content.
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no list or position is out of range.
	 */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating against the parent without attaching gives the row the parent's layout params;
		// RecyclerView attaches it itself.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so a recycled holder reports the row it
				// shows now.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The playlist is not null here, because getItemCount() is 0 without one.
		AudioItem item = playlist.getItem(position);
		holder.titleText.setText(item.title);
		holder.descriptionText.setText(item.description);
		// Hidden when the description is null or empty, so a row doesn't keep an empty gap.
		holder.descriptionText.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// Activated only for the current track; a playlist with index -1 marks no row.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
