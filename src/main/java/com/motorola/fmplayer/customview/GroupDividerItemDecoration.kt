/*
 * Item decoration that draws the theme's list divider around expanded groups of an
 * ExpandableRecyclerViewAdapter. The divider drawable is read once from the listDivider theme
 * attribute, and onDraw skips drawing when it or the layout manager is missing. For each visible
 * child, drawDivider unflattens the child's adapter position. It then draws a line at the top of
 * an expanded group row and at the bottom of a group's last child, so each expanded block is
 * framed.
 */
package com.motorola.fmplayer.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.utils.Logger

class GroupDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable?
    private val mBounds = Rect()

    init {
        mDivider = context.obtainStyledAttributes(ATTRS).let { styleAttributes ->
            val divider = styleAttributes.getDrawable(0)
            if (divider == null) {
                if (Logger.DEBUG) {
                    // The default android list divider can be null, so we just print
                    // a warning here just in case.
                    Log.w(TAG, "@android:attr/listDivider was not set for the recycler view")
                }
            }
            // The TypedArray must be recycled after reading; the drawable has already been
            // extracted from it.
            styleAttributes.recycle()
            divider
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null || mDivider == null) {
            return
        }

        drawDividers(c, parent, mDivider)
    }

    private fun drawDividers(c: Canvas, parent: RecyclerView, divider: Drawable) {
        // save and restore keep the clip below from affecting later drawing on the same canvas.
        c.save()
        val left: Int
        val right: Int

        // With clipToPadding, dividers span only the padded content area and are clipped to it,
        // matching where items are drawn.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(left, parent.paddingTop, right,
                parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            drawDivider(childPosition, parent, child, divider, left, right, c)
        }
        c.restore()
    }

    private fun drawDivider(position: Int, parent: RecyclerView, child: View,
                            divider: Drawable, left: Int, right: Int, c: Canvas) {
        val adapter = parent.adapter
        // Only this adapter type is decorated; with any other adapter nothing is drawn.
        if (adapter is ExpandableRecyclerViewAdapter<*>) {
            val (groupPosition, childPosition, isGroup) = adapter.getUnflattenedPosition(
                position
            )
            if (isGroup) {
                // NOTE: Draw a divider above an expanded group unless the previous group is
                // expanded too, since that one already ends with a divider below its last child.
                if (adapter.isExpanded(groupPosition)
                    && (groupPosition == 0 || !adapter.isExpanded(groupPosition - 1))
                ) {
                    parent.getDecoratedBoundsWithMargins(child, mBounds)
                    val top: Int = mBounds.top
                    // The top divider lies inside the group's decorated bounds, intrinsicHeight
                    // pixels tall from the top edge.
                    val bottom: Int = top + divider.intrinsicHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            } else {
                val numChildren = adapter.getChildrenCount(groupPosition)
                if (childPosition == numChildren - 1 && position < adapter.itemCount) {
                    parent.getDecoratedBoundsWithMargins(child, mBounds)
                    // Adding translationY lets the bottom divider follow the child while item
                    // animations move it.
                    val bottom: Int = mBounds.bottom + Math.round(child.translationY)
                    val top: Int = bottom - divider.intrinsicHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }
    }

    companion object {
        private val TAG = Logger.getTag()
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }

}
