/*
 * Robolectric tests of SlideView covering the drag-to-reveal menu, taps on the menu, the edit-mode
 * check box, the focus background and sliding without content. Each test gets a SlideView made
 * with a null attribute set, holding a TextView as content and set as the activity's content view.
 * Every slide status passed to the listener is recorded. drag feeds down, move and up events
 * straight to onRequireTouchEvent and then settles, so asserts see the item after its animation
 * has finished.
 */
package zui.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zui.platform.R
import java.time.Duration

/** The slide-to-reveal list item (library job L13), made through the constructor that XML inflation uses. */
@RunWith(RobolectricTestRunner::class)
class SlideViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The null attribute set goes through the constructor that XML inflation uses.
     */
    private val view = SlideView(activity, null).also {
        it.setContentView(TextView(activity).apply { text = "Radio One" })
        activity.setContentView(it)
    }
    private val menuWidth = activity.resources.getDimensionPixelSize(R.dimen.listview_x_left_menu_width)
    private val statuses = mutableListOf<Int>()

    init {
        settle()
        // The listener is registered after the first settle, so statuses holds only what each
        // test's drags produce.
        view.setOnSlideListener { _, status -> statuses += status }
    }

    /** Lets the animations run out and draws a frame, which moves the item to where its scroller ends. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView
        // createBitmap throws for a zero width or height, so this needs a decor that has already
        // been laid out.
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    /** Drags from x 300 by [dx] (negative: to the left) and lets go. */
    private fun drag(dx: Float) {
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300f + dx,
                MotionEvent.ACTION_UP to 300f + dx)) {
            // All events share y 10 and go to onRequireTouchEvent rather than the normal touch
            // dispatch.
            view.onRequireTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        }
        settle()
    }

    @Test
    fun dragPastThreeQuartersOpensTheMenuAndLessSnapsBack() {
        // 0.8 of the menu width passes the three-quarter mark: for example, with a 200px menu a
        // 160px drag exceeds 150px, so the status goes from start-scroll to on.
        drag(-0.8f * menuWidth)
        assertEquals(listOf(SlideView.SLIDE_STATUS_START_SCROLL, SlideView.SLIDE_STATUS_ON), statuses)
        assertTrue(view.isSliding)

        // A 0.3-width drag back to the right from the open state closes the menu.
        drag(0.3f * menuWidth)
        assertEquals(SlideView.SLIDE_STATUS_OFF, view.slidingStatus)

        statuses.clear()
        // 0.7 of the width falls short of three quarters, so the item snaps back and reports off.
        drag(-0.7f * menuWidth)
        assertEquals(listOf(SlideView.SLIDE_STATUS_START_SCROLL, SlideView.SLIDE_STATUS_OFF), statuses)
    }

    @Test
    fun aTapOnTheRevealedMenuReachesItsListener() {
        val clicked = mutableListOf<View>()
        view.setOnSlideOutItemClickListener { clicked += it }
        drag(-menuWidth.toFloat())
        val title = view.findViewById<TextView>(R.id.slideview_title)
        // The menu's on-screen rectangle comes from the title's parent, and the tap is made at its
        // centre.
        val menu = Rect().also { (title.parent as View).getGlobalVisibleRect(it) }

        assertTrue(view.handleSlideOutItemClick(menu.centerX(), menu.centerY()))
        assertEquals(listOf<View?>(title), clicked)
        assertEquals("Delete", title.text.toString())
    }

    @Test
    fun editModeShowsTheCheckBoxWhoseChangesAreReported() {
        val checks = mutableListOf<Pair<Int, Boolean>>()
        // The position given here is the one the checked listener reports back.
        view.setViewPosition(3)
        view.setOnViewCheckedChangedListener { _, position, checked -> checks += position to checked }
        view.startEditModeAnimation(true)
        view.showCheckItem(true)
        settle()
        assertTrue(view.findViewById<View>(R.id.slideview_check).isShown)
        view.setViewChecked(true)
        // One report, carrying position 3 and the new checked state.
        assertEquals(listOf(3 to true), checks)
        assertTrue(view.isViewChecked)

        view.setSpaceHeight(10)
        // A space height of 10 gives the space view a height of 5, half the value.
        assertEquals(5, view.findViewById<View>(R.id.slideview_space).layoutParams.height)
    }

    @Test
    fun withoutSelectorOrColoursFocusLeavesTheBackground() {
        view.setFocused(true)
        view.setFocused(false)
        // With no selector or colours set, focusing and unfocusing leave no background drawable.
        assertNull(view.getBackgroundDrawable(true))
    }

    @Test
    fun withoutContentViewTheItemStillSlides() {
        view.removeContentView()
        drag(-0.8f * menuWidth)
        // A further 10px drag left from the open state keeps the item open, even with no content
        // view.
        drag(-10f)
        assertEquals(SlideView.SLIDE_STATUS_ON, view.slidingStatus)
    }
}
