/*
 * Abstract RecyclerView adapter that flattens groups into one list: each group takes one row,
 * followed by its children's rows only while the group is expanded. Subclasses supply counts,
 * holders and binding, and getUnflattenedPosition maps each flat index back to a group/child pair
 * for view types, binding and clicks. Group holders report clicks to onGroupClick, which toggles
 * the expanded set and sends insert or remove notifications. The expanded set can be saved to and
 * restored from a Bundle.
 */
package com.motorola.fmplayer.customview

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.utils.Logger

abstract class ExpandableRecyclerViewAdapter<GVH : GroupViewHolder>() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnGroupClickListener {

    companion object{
        private val TAG = Logger.getTag()
        private const val VIEW_TYPE_GROUP = 5555
        private const val VIEW_TYPE_CHILD = 5556
        private const val INVALID_POSITION = -1
        private const val EXTRA_EXPANDED_GROUPS = "expanded_groups"
    }

    /**
     * A unique set of groups that are currently expanded.
     */
    private val expandedGroups = LinkedHashSet<Int>()

    /**
     * The set holds group indices, not flat positions.
     */
    fun isExpanded(groupPosition: Int) : Boolean {
        return groupPosition in expandedGroups
    }


    abstract fun getGroupCount() : Int

    /**
     * Returns the number of children for the given group item.
     *
     * @param groupPosition index of the group item
     *
     * @return the children count the given group item
     */
    abstract fun getChildrenCount(groupPosition: Int) : Int


    /**
     * Total rows are every group plus the children of each expanded group; e.g. 3 groups, with
     * group 1 expanded holding 4 children, give 7.
     */
    override fun getItemCount(): Int {
        val numGroups = getGroupCount()
        val numChildren = expandedGroups.map { getChildrenCount(it) }.sum()
        return numGroups + numChildren
    }

    /**
     * Gets the nested position (group and child position) for the given "flattened" position in the adapter.
     *
     * @param flatPosition the flattened position of the group or child item
     *
     * @return a triple of the group position, the child position (or [INVALID_POSITION] if the
     * position identifies a group) and whether the position identifies a group
     */
    fun getUnflattenedPosition(flatPosition: Int) : Triple<Int, Int, Boolean> {
        // Flat position 0 is always the first group's row, because a group row precedes its
        // children.
        if (flatPosition == 0) {
            return Triple(0, INVALID_POSITION, true)
        }

        val numGroups = getGroupCount()
        var curFlatPosition = flatPosition
        // Walks groups in order, subtracting each group's row span until the remainder falls
        // inside one. E.g. with group 0 collapsed and group 1 expanded with 2 children, flat 2
        // leaves 1 after group 0, which is below group 1's span of 3, giving group 1, child 0.
        for (i in 0 until numGroups) {
            // how many items for this group
            val numItems = if (isExpanded(i)) getChildrenCount(i) + 1 else 1
            if (curFlatPosition == 0) {
                return Triple(i, INVALID_POSITION, true)
            } else if (curFlatPosition < numItems) {
                return Triple(i, curFlatPosition - 1, false)
            } else {
                curFlatPosition -= numItems
            }
        }
        // Reached only when the flat position is at or past getItemCount.
        throw IllegalStateException("Could not obtain unflattened position for $flatPosition")
    }

    /**
     * Subclasses overriding these view types must also override isGroupType and isChildType, so
     * that onCreateViewHolder and onBindViewHolder still recognize them.
     */
    internal open fun getGroupViewType(groupPosition: Int): Int {
        return VIEW_TYPE_GROUP
    }

    internal open fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
        return VIEW_TYPE_CHILD
    }

    private fun getGroupPosition(flatPosition: Int): Int {
        return getUnflattenedPosition(flatPosition).first
    }

    private fun getChildPosition(flatPosition: Int): Int {
        return getUnflattenedPosition(flatPosition).second
    }

    internal open fun isChildType(viewType: Int) : Boolean {
        return viewType == VIEW_TYPE_CHILD
    }

    internal open fun isGroupType(viewType: Int) : Boolean {
        return viewType == VIEW_TYPE_GROUP
    }

    override fun getItemViewType(flatPosition: Int): Int {
        val (groupPosition, childPosition, isGroup) = getUnflattenedPosition(flatPosition)
        return if (isGroup) {
            getGroupViewType(groupPosition)
        } else {
            getChildViewType(groupPosition, childPosition)
        }
    }

    /**
     * Group holders get this adapter as their click listener, which is how group rows trigger
     * expand and collapse.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isGroupType(viewType)) {
            val holder = onCreateGroupViewHolder(parent, viewType)
            holder.onGroupClickListener = this
            holder
        } else if (isChildType(viewType)) {
            onCreateChildViewHolder(parent, viewType)
        } else {
            throw IllegalStateException("Couldn't determine if $viewType is child or group")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val groupPosition = getGroupPosition(position)
        val flatPosition = position
        val viewType = getItemViewType(flatPosition)

        if (isGroupType(viewType)) {
            val groupViewHolder =
                holder as? GroupViewHolder ?: throw IllegalStateException("Holder ${holder.javaClass} is not a group one")
            // The cast to GVH is unchecked; it relies on group view types only being created
            // through onCreateGroupViewHolder.
            onBindGroupViewHolder(groupViewHolder as GVH, groupPosition, isExpanded(groupPosition))
        } else if (isChildType(viewType)) {
            val childPosition = getChildPosition(flatPosition)
            // isLastChild lets binders style the final child; e.g. child 2 of a 3-child group is
            // last.
            val isLastChild = childPosition == getChildrenCount(groupPosition) - 1
            onBindChildViewHolder(holder, groupPosition, childPosition, isLastChild)
        } else {
            throw IllegalStateException("Couldn't determine if $viewType is child or group")
        }
    }

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GVH
    abstract fun onBindGroupViewHolder(holder: GVH, groupPosition: Int, expanded: Boolean)

    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    abstract fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int, isLastChild: Boolean)

    /**
     * flatPosition must be the group's current adapter position. Groups with no children never
     * expand, so clicking them does nothing.
     */
    override fun onGroupClick(flatPosition: Int) {
        if (Logger.DEBUG) Log.d(TAG, "onGroupClick() called with flatPosition = [$flatPosition]")
        val groupPosition = getGroupPosition(flatPosition)
        if (isExpanded(groupPosition)) {
            expandedGroups.remove(groupPosition)
            onGroupCollapsed(flatPosition, groupPosition)
        } else {
            if (getChildrenCount(groupPosition) > 0) {
                expandedGroups.add(groupPosition)
                onGroupExpanded(flatPosition, groupPosition)
            }
        }
    }

    /**
     * Rebinds the group row so it shows the new expanded state, then inserts its children directly
     * below it.
     */
    private fun onGroupExpanded(flatPosition: Int, groupPosition: Int) {
        if (Logger.DEBUG) Log.d(TAG, "onGroupExpanded() called with flatPosition = [$flatPosition], groupPosition = [$groupPosition]")
        notifyItemChanged(flatPosition)
        val numberOfChildren = getChildrenCount(groupPosition)
        if (numberOfChildren > 0) {
            notifyItemRangeInserted(flatPosition + 1, numberOfChildren)
        }
    }

    /**
     * getChildrenCount must still report the count that was inserted on expand, or the removed
     * range will not match the rows on screen.
     */
    private fun onGroupCollapsed(flatPosition: Int, groupPosition: Int) {
        if (Logger.DEBUG) Log.d(TAG, "onGroupCollapsed() called with flatPosition = [$flatPosition], groupPosition = [$groupPosition]")
        notifyItemChanged(flatPosition)
        val numberOfChildren = getChildrenCount(groupPosition)
        if (numberOfChildren > 0) {
            notifyItemRangeRemoved(flatPosition + 1, numberOfChildren)
        }
    }

    fun onSaveInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.putIntArray(EXTRA_EXPANDED_GROUPS, expandedGroups.toIntArray())
    }

    /**
     * Adds the saved indices to the current set without clearing it or notifying observers, so
     * calling it after rows are shown needs a data refresh. A null Bundle or missing key is
     * ignored.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.getIntArray(EXTRA_EXPANDED_GROUPS)?.let {
            it.forEach { index ->
                expandedGroups.add(index)
            }
        }
    }
}
