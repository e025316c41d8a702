// Stand-in for com.duolingo.open:rtl-viewpager's RtlViewPager (not served): an androidx ViewPager that mirrors its page order in right-to-left layouts.
package com.duolingo.open.rtlviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.roundToInt

/**
 * Callers always count pages in reading order: in a right-to-left layout page 0 is the rightmost
 * one and the next page lies to its left. Underneath, the pager gets the caller's adapter in
 * mirrored order, and the adapter, the current item and the page listeners are translated.
 */
open class RtlViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var userAdapter: PagerAdapter? = null
    private var rtl = false

    override fun setAdapter(adapter: PagerAdapter?) {
        val old = super.getAdapter()
        userAdapter = adapter
        super.setAdapter(if (rtl && adapter != null) MirroredAdapter(adapter) else adapter)
        (old as? MirroredAdapter)?.detach()
    }

    override fun getAdapter(): PagerAdapter? = userAdapter

    override fun getCurrentItem(): Int = mirror(super.getCurrentItem())

    override fun setCurrentItem(item: Int) = super.setCurrentItem(mirror(item))

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) =
            super.setCurrentItem(mirror(item), smoothScroll)

    override fun addOnPageChangeListener(listener: OnPageChangeListener) =
            super.addOnPageChangeListener(MirroredListener(listener))

    /** A change of direction rebuilds the pages in the new order and keeps the current page. */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        val nowRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (nowRtl != rtl) {
            val item = currentItem
            rtl = nowRtl
            userAdapter?.let {
                setAdapter(it)
                setCurrentItem(item, false)
            }
        }
    }

    /** Turns a caller's position into the pager's and back: mirroring is its own inverse. */
    private fun mirror(position: Int): Int {
        val count = userAdapter?.count ?: 0
        return if (rtl && count > 0) count - 1 - position else position
    }

    private inner class MirroredListener(private val listener: OnPageChangeListener) :
            OnPageChangeListener {

        override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
            if (!rtl || offset == 0f) {
                listener.onPageScrolled(mirror(position), offset, offsetPixels)
            } else {
                // between pages p and p + 1 is, seen from the other side, between p + 1 and p
                listener.onPageScrolled(mirror(position + 1), 1 - offset,
                        (offsetPixels * (1 - offset) / offset).roundToInt())
            }
        }

        override fun onPageSelected(position: Int) = listener.onPageSelected(mirror(position))

        override fun onPageScrollStateChanged(state: Int) = listener.onPageScrollStateChanged(state)
    }

    /** The caller's adapter with its positions counted from the other end. */
    private class MirroredAdapter(private val adapter: PagerAdapter) : PagerAdapter() {

        private val observer = object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
        }

        init {
            adapter.registerDataSetObserver(observer)
        }

        fun detach() = adapter.unregisterDataSetObserver(observer)

        private fun mirror(position: Int) = adapter.count - 1 - position

        override fun getCount() = adapter.count

        override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
                adapter.instantiateItem(container, mirror(position))

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
                adapter.destroyItem(container, mirror(position), item)

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) =
                adapter.setPrimaryItem(container, mirror(position), item)

        override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)

        override fun isViewFromObject(view: View, item: Any) = adapter.isViewFromObject(view, item)

        override fun getItemPosition(item: Any) =
                adapter.getItemPosition(item).let { if (it >= 0) mirror(it) else it }

        override fun getPageWidth(position: Int) = adapter.getPageWidth(mirror(position))

        override fun saveState(): Parcelable? = adapter.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) =
                adapter.restoreState(state, loader)
    }
}
