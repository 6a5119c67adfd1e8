/*
 * Binds each row to the playlist track at the same index. It shows the title, hides an empty
 * description, and marks the current track through the playlist's isCurrentIndex. Taps and
 * context-menu requests go to the listeners with the holder's adapter position read at that
 * moment. setPlaylist swaps the whole list and redraws every row.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the given row layout, marks the current track, and hands taps and
 * long-press context menus to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackContextListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextListener contextListener;
	private final int itemLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist, int itemLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.itemLayout = itemLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		// Returns null with no playlist or outside its range.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(itemLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, int position)
	{
		// Reads the playlist without a null check, so it relies on getItemCount returning 0 when
		// there is no playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps every row's layout the same whether or not it is
		// current.
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read at tap time, not captured at bind time, so a row that has
				// moved since binding reports where it is now.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final View current;

		TrackHolder(View row)
		{
			super(row);
			// The row layout must contain these three ids.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
		}
	}
}
