/*
 * Robolectric tests of AlphabeticIndexBar touch, drag, key navigation and valid-letter filtering.
 * The bar fills a plain activity, and each focused-letter change is recorded as a (previous,
 * current) pair. touch turns a fractional row number into a y coordinate using the bar's own
 * dimensions. It picks the landscape item height in landscape, so the same row numbers address
 * rows in both orientations.
 */
package zui.widget

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zui.platform.R

/** The alphabet index bar (library job L12). */
@RunWith(RobolectricTestRunner::class)
class AlphabeticIndexBarTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val bar = AlphabeticIndexBar(activity).also { activity.setContentView(it) }
    private val changes = mutableListOf<Pair<String?, String?>>()

    init {
        // Drains the looper so the bar is laid out, and has a width, before any events arrive.
        shadowOf(Looper.getMainLooper()).idle()
        bar.setOnFocusedAlphabetChangeListener { previous, current -> changes += previous to current }
    }

    /** A touch [row] rows down the bar (2.5 is the middle of the third row). */
    private fun touch(action: Int, row: Float) {
        val res = activity.resources
        val itemHeight = if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            R.dimen.alphabetic_index_bar_item_height_horizontal else R.dimen.alphabetic_index_bar_item_height
        // y is the top padding plus row × item height; for example, padding 10px, item height 20px
        // and row 2.5 give 60px, the middle of the third row.
        val y = res.getDimensionPixelSize(R.dimen.alphabetic_index_bar_vertical_padding) +
            row * res.getDimensionPixelSize(itemHeight)
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width / 2f, y, 0))
    }

    @Test
    fun touchAndDragReportTheLetterUnderTheFingerWithATick() {
        touch(MotionEvent.ACTION_DOWN, 2.5f)
        touch(MotionEvent.ACTION_MOVE, 4.5f)
        touch(MotionEvent.ACTION_UP, 4.5f)
        // Row 2.5 is C and row 4.5 is E; the up event adds no change.
        assertEquals(listOf(null to "C", "C" to "E"), changes)
        assertTrue("a tick", shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun invalidLettersFallBackUpwardAndKeysSkipToTheNextValidOne() {
        // With only A, D and K valid, the touch on C falls back upward to A; each DPAD_DOWN is
        // sent as a key-up and moves to the next valid letter.
        bar.setValidAlphabetList(listOf("A", "D", "K"))
        touch(MotionEvent.ACTION_DOWN, 2.5f)
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(listOf(null to "A", "A" to "D", "D" to "K"), changes)
    }

    @Test
    @Config(qualifiers = "land")
    fun aDotRowStandsForTheLettersBetweenItsNeighbours() {
        // landscape rows: A • D • G ...; the dot between D and G covers E and F
        bar.setValidAlphabetList(listOf("D", "E", "F"))
        // Row 3.9 is low in the dot row and reports F, while 3.2 is higher in the same row and
        // reports E.
        touch(MotionEvent.ACTION_DOWN, 3.9f)
        touch(MotionEvent.ACTION_MOVE, 3.2f)
        assertEquals(listOf(null to "F", "F" to "E"), changes)
    }

    @Test
    @Config(qualifiers = "land")
    fun keysOntoADotRowTakeTheNearestLetterInItsRange() {
        bar.setValidAlphabetList(listOf("D", "E", "F", "G"))
        // Row 4.5 is G in landscape; up onto the dot takes F, the letter of its range nearest to
        // G; up again takes D; down onto the dot takes E, the letter nearest to D.
        touch(MotionEvent.ACTION_DOWN, 4.5f)
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(listOf(null to "G", "G" to "F", "F" to "D", "D" to "E"), changes)
    }
}
