package com.motorola.fmplayer.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.customview.ItemTouchHelperAdapter

/**
 * Hands a sideways swipe of a station row to its adapter as a dismiss; rows are not dragged.
 * isSwipeEnabled is asked at each touch, so a list can refuse swipes while it is busy.
 */
class ItemTouchHelperCallback(
    private val adapter: ItemTouchHelperAdapter,
    private val isSwipeEnabled: () -> Boolean
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START or ItemTouchHelper.END) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (isSwipeEnabled()) super.getSwipeDirs(recyclerView, viewHolder) else 0

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
