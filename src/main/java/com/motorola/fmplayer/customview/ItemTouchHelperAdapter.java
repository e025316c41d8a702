package com.motorola.fmplayer.customview;

/**
 * Contract for adapters that update their data when a list item is dragged to a new place or
 * swiped away. All positions are adapter positions.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.
     * <p>
     * Implementations should call {@link androidx.recyclerview.widget.RecyclerView.Adapter#notifyItemMoved(int, int)} after
     * adjusting the underlying data to reflect this move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     * @see androidx.recyclerview.widget.RecyclerView.ViewHolder#getAdapterPosition()
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.
     * <p>
     * Implementations should call {@link androidx.recyclerview.widget.RecyclerView.Adapter#notifyItemRemoved(int)} after
     * adjusting the underlying data to reflect this removal.
     *
     * @param position The position of the item dismissed.
     * @see androidx.recyclerview.widget.RecyclerView.ViewHolder#getAdapterPosition()
     */
    void onItemDismiss(int position);
}
