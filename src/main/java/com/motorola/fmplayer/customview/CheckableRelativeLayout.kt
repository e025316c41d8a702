/*
 * Relative layout that behaves as one checkable item. After inflation it collects its Checkable
 * descendants, and setChecked mirrors its own state onto them and refreshes drawable state so
 * state-based drawables update.
 */
package com.motorola.fmplayer.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.RelativeLayout

/**
 * A RelativeLayout that implements Checkable and updates all its children that are instances of Checkable as well.
 */
class CheckableRelativeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : RelativeLayout(context, attrs, defStyle), Checkable {
    private val checkableChildren: MutableList<Checkable> = ArrayList()
    private var isChecked = false


    /**
     * Children are collected once, after inflation, so views added later are not mirrored; null
     * results from getChildAt are skipped.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val size = childCount
        for (i in 0..size) {
            val v = getChildAt(i)
            if (v != null) {
                findCheckableViews(v)
            }
        }
    }

    /**
     * Recursion stops at the first Checkable on each branch, so a Checkable nested inside another
     * Checkable is not collected.
     */
    private fun findCheckableViews(v: View) {
        if (v is Checkable) {
            checkableChildren.add(v)
        } else if (v is ViewGroup) {
            val size = v.childCount
            for (i in 0..size) {
                val child = v.getChildAt(i)
                if (child != null) {
                    findCheckableViews(child)
                }
            }
        }
    }

    override fun isChecked(): Boolean {
        return isChecked
    }

    override fun toggle() {
        setChecked(!isChecked)
    }

    override fun setChecked(checked: Boolean) {
        // Only real changes propagate, so repeated calls with the same value leave the children
        // and drawables untouched.
        if (checked != isChecked) {
            isChecked = checked
            for (checkable in checkableChildren) {
                checkable.isChecked = checked
            }
            refreshDrawableState()
        }
    }
}
