/*
 * Draws a horizontal divider under rows of the audio routing list whose entry is a DeviceListType,
 * using the theme's listDivider drawable, which is read once at construction. onDraw skips drawing
 * when there is no layout manager or no drawable. Otherwise drawDividers clips to the padded area
 * if needed and walks the attached children. drawDivider then filters each child by adapter
 * position and item type before placing the drawable at the child's decorated bottom edge.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.utils.Logger

class AudioRoutingItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable?
    private val mBounds = Rect()

    init {
        val attributes = context.obtainStyledAttributes(ATTRS)
        // This local shadows the field and is null when the theme does not define listDivider; in
        // that case onDraw draws nothing.
        val mDivider = attributes.getDrawable(0)
        if (Logger.DEBUG && mDivider == null) {
            Log.w(TAG, "@android:attr/listDivider was not set for the recycler view")
        }
        // The TypedArray has to be recycled once the drawable has been read from it.
        attributes.recycle()
        this.mDivider = mDivider
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager != null && mDivider != null) {
            drawDividers(c, parent, mDivider)
        }
    }

    private fun drawDividers(c: Canvas, parent: RecyclerView, divider: Drawable) {
        c.save()
        val left: Int
        val right: Int
        // With clipToPadding set, dividers span only the padded width and are clipped so they
        // cannot spill into the padding.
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
            // This can be -1 for views that are being removed or animated; drawDivider skips such
            // positions.
            val itemPosition = parent.getChildAdapterPosition(child)
            drawDivider(itemPosition, parent, child, divider, left, right, c)
        }

        c.restore()
    }

    private fun drawDivider(itemPosition: Int, parent: RecyclerView, child: View,
                            divider: Drawable, left: Int, right: Int, canvas: Canvas) {
        val adapter = parent.adapter
        if (adapter is AudioRoutingAdapter) {
            val mLastDividerPosition = adapter.types.size - 1
            // The entry at the last index never gets a divider: with 4 types, the last index is 3,
            // so only positions 0 to 2 can qualify.
            if (itemPosition < 0 || mLastDividerPosition <= itemPosition || adapter.types[itemPosition] !is DeviceListType) {
                return
            }

            // These bounds include the item's margins and decoration insets, so the divider sits
            // below all of them.
            parent.getDecoratedBoundsWithMargins(child, mBounds)

            val bottom = mBounds.bottom
            // The divider's top is the child's bottom edge and its height is the drawable's
            // intrinsic height; getItemOffsets is not overridden, so no space is reserved for it.
            divider.setBounds(left, bottom, right, divider.intrinsicHeight + bottom)
            divider.draw(canvas)
        }
    }

    companion object {
        private val TAG = Logger.getTag()

        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
