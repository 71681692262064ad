/*
 * Backs a RecyclerView with a Playlist that may be null, which shows as an empty list. Each row is
 * inflated once in onCreateViewHolder and given tap and context-menu handlers there. Those
 * handlers look up the row's position only when the event fires, so they stay right after the
 * holder is reused. onBindViewHolder fills the text and applies the current-track styling.
 * setPlaylist swaps the source and makes every row bind again.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, the current track marked. A tap
 * calls the click listener; a long press opens the row's context menu through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onItemContextMenu(ContextMenu contextMenu, int position);
  }

  /**
   * Finds the two text views once per inflated row, so binding a reused row does no view search.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    ViewHolder(final View view) {
      super(view);
      title = view.findViewById(R.id.title);
      description = view.findViewById(R.id.description);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  /**
   * Not final because setPlaylist replaces it; null is allowed and gives zero items and null from
   * getItem.
   */
  private Playlist playlist;

  public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
      final ContextMenuListener menuListener, final Playlist playlist) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    // The old and new playlists are never compared, so only a full refresh is possible and every
    // visible row rebinds.
    notifyDataSetChanged();
  }

  public Object getItem(final int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // attachToRoot is false because the RecyclerView adds the row to itself.
    final View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
    final ViewHolder holder = new ViewHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The position is read at tap time, not captured at creation, since one holder serves many
        // positions in turn; while a row is being removed it can be RecyclerView.NO_POSITION (-1),
        // and it is passed on unchanged.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
        menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final AudioItem item = playlist.getItem(position);
    final boolean current = playlist.isCurrentIndex(position);
    // A null item shows as empty text instead of failing.
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");
    // Both the typeface and the background are set on every bind because holders are reused;
    // otherwise a recycled row that once held the current track would keep its bold title and
    // colour. Colour 0 is fully transparent.
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
  }
}
