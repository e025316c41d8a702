/*
 * Puts a DisablingViewPager with three plain pages into a Robolectric activity and feeds it
 * synthetic swipes. swipe sends a press, four moves and a release around the pager's centre, and
 * reports whether the press was consumed. One test toggles swiping and checks the current page.
 * The other switches to right-to-left layout and checks that page positions and scroll offsets are
 * mirrored.
 */
package com.motorola.fmplayer.customview

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tab pager of the main screen: swiping on and off, and the page order in right-to-left. */
@RunWith(RobolectricTestRunner::class)
class DisablingViewPagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val pages = List(3) { View(context) }
    private val pager = DisablingViewPager(context).apply {
        // Each position maps to its prepared view, which is added to and removed from the pager on
        // request.
        adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
                    container.removeView(item as View)
        }
    }

    /** The pager fills a shown screen (it makes pages only while attached to a window). */
    private fun show() {
        val screen = Robolectric.buildActivity(Activity::class.java).create()
        screen.get().setContentView(pager)
        screen.start().resume().visible()
    }

    /** Drags a finger dx pixels across the pager; true when the pager took the touch. */
    private fun swipe(dx: Int): Boolean {
        val down = SystemClock.uptimeMillis()
        // Starts half the drag before the centre so the finger ends half past it; with a width w
        // and dx = -200, it moves from w/2 + 100 to w/2 - 100.
        val x = pager.width / 2f - dx / 2
        // The moves land at a quarter, a half, three quarters and all of dx; dx = -200 gives
        // offsets -50, -100, -150 and -200, each 10 ms after the last.
        val events = listOf(MotionEvent.ACTION_DOWN to 0) +
                (1..4).map { MotionEvent.ACTION_MOVE to it * dx / 4 } + (MotionEvent.ACTION_UP to dx)
        // Every event is dispatched, but only the press's result is returned, and a pager with
        // swiping off declines it.
        return events.mapIndexed { i, (action, moved) ->
            pager.dispatchTouchEvent(
                    MotionEvent.obtain(down, down + i * 10L, action, x + moved, 50f, 0))
        }.first()
    }

    @Test
    fun swipingTurnsThePageOnlyWhileEnabled() {
        show()
        // With swiping off, the pager refuses the touch and stays on page 0.
        pager.toggleSwiping(false)
        assertFalse(swipe(-200))
        assertEquals(0, pager.currentItem)

        pager.toggleSwiping(true)
        assertTrue(swipe(-200))
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun rightToLeftMirrorsThePageOrder() {
        // The app must declare RTL support for the pager's layout direction to take effect.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        pager.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val selected = mutableListOf<Int>()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selected += position
            }
        })
        show()

        // page 0 is shown, and the next page lies to its left
        assertEquals(0, pager.currentItem)
        assertEquals(pages[0].left, pager.scrollX)
        assertTrue(pages[1].left < pages[0].left)

        // a finger moving right brings the next page in
        swipe(200)
        assertEquals(1, pager.currentItem)

        pager.setCurrentItem(2, false)
        // Idling the main looper lets the page change finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        // The listener saw each selection once: 1 from the swipe, then 2 from setCurrentItem.
        assertEquals(listOf(1, 2), selected)
        assertTrue(pages[2].left < pages[1].left)
        // scrollX matches the current page's left edge, which lies further left as the index
        // grows.
        assertEquals(pages[2].left, pager.scrollX)
    }
}
