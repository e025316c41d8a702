/*
 * Robolectric tests that drive a zui AppCompatActivity through its support action bar. They check
 * that set content lands in the content panel under the toolbar, and that the toolbar and its up
 * button take the zui sizes. They also check that a toolbar styler changes only the toolbar it
 * wraps, and that key presses on a preference list reach a switch row. Each test builds its own
 * fully set-up activity from the field initializer, and tests that post work to the main looper
 * drain it before asserting.
 */
package zui.appcompat.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zui.platform.R
import zui.preference.SwitchPreferenceX

/** The zui AppCompatActivity with its restyled toolbar (library jobs L10 and L11). */
@RunWith(RobolectricTestRunner::class)
class AppCompatActivityTest {

    /**
     * setup() runs create, start and resume, and JUnit makes a new test instance per method, so no
     * activity is shared between tests.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Runs every task already queued on the main looper, such as list binding and selection
     * changes, so their results are visible to the following asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun contentGoesBelowTheZuiToolbarWhichIsTheActionBar() {
        val content = TextView(activity)
        activity.setContentView(content)
        activity.supportActionBar!!.title = "Settings"

        val toolbar = activity.zuiToolbar
        // The content view's direct parent must be the content panel, which the toolbar sits
        // above.
        assertEquals(R.id.contentPanel, (content.parent as View).id)
        assertTrue(toolbar.isShown)
        // A title set through supportActionBar shows on zuiToolbar, which proves that toolbar is
        // the one serving as the action bar.
        assertEquals("Settings", toolbar.title)
    }

    @Test
    fun toolbarTakesTheZuiTitleStyleInsetsAndEndPadding() {
        activity.supportActionBar!!.title = "Settings"
        val toolbar = activity.zuiToolbar
        val res = activity.resources
        // The title view is picked out among the toolbar's children by its text; first throws if
        // no child matches.
        val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is TextView && it.text == "Settings" } as TextView

        // Expects 22sp in pixels, for example 22f at a scaledDensity of 1.0 or 66f at 3.0; the
        // 0.01 tolerance absorbs float rounding.
        assertEquals(22f * res.displayMetrics.scaledDensity, title.textSize, 0.01f)
        assertEquals(0, toolbar.contentInsetStartWithNavigation)
        assertEquals(res.getDimensionPixelSize(R.dimen.action_bar_title_margin_start_zui), toolbar.titleMarginStart)
        assertEquals(res.getDimensionPixelSize(R.dimen.tool_bar_padding_end_zui), toolbar.paddingEnd)

        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Home-as-up makes the toolbar add its navigation button; single fails on zero or on more
        // than one ImageButton.
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }
        assertEquals(res.getDimensionPixelSize(R.dimen.action_bar_icon_width_zui), up.layoutParams.width)
        assertEquals(res.getDimensionPixelSize(R.dimen.action_bar_icon_height_zui), up.layoutParams.height)
        // The cast also requires that the background is a plain ColorDrawable.
        assertEquals(Color.TRANSPARENT, (up.background as ColorDrawable).color)
    }

    @Test
    fun eachToolbarStylerStylesItsOwnToolbar() {
        val first = androidx.appcompat.widget.Toolbar(activity)
        val second = androidx.appcompat.widget.Toolbar(activity)
        // Only this styler gets a parent context and is asked to update its style.
        val styler = zui.appcompat.widget.Toolbar().apply { setRealObject(first); setParentContext(activity) }
        // A second wrapper is bound to another toolbar but never styled, so styling the first one
        // must leave this toolbar untouched.
        zui.appcompat.widget.Toolbar().setRealObject(second)
        styler.updateZuiStyle()
        assertEquals(0, first.contentInsetStartWithNavigation)
        // The comparison uses a fresh default Toolbar rather than a literal, so it holds whatever
        // default the theme gives.
        assertEquals(androidx.appcompat.widget.Toolbar(activity).contentInsetStartWithNavigation,
            second.contentInsetStartWithNavigation)
    }

    @Test
    fun keysReachTheSelectedSwitchRowOfTheList() {
        activity.setContentView(R.layout.preference_list_content_single_zui)
        val list = activity.findViewById<ListView>(android.R.id.list)
        // A framework preference screen is bound straight to the ListView from the zui layout,
        // with no fragment in between.
        val screen = PreferenceManager(activity, 0).createPreferenceScreen(activity)
        val switch = SwitchPreferenceX(activity).apply { key = "seek_by_favorites"; title = "Seek by favourites" }
        screen.addPreference(switch)
        screen.bind(list)
        idle()
        list.requestFocus()
        // Focus plus selection at position 0 make the switch row the selected item that key events
        // are routed to.
        list.setSelection(0)
        idle()
        assertSame(switch, list.selectedItem)

        // Each key is sent as a down and up pair: first DPAD_RIGHT, then ENTER; together they must
        // turn the switch on.
        for (code in intArrayOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // The default of false means the check only passes if true was actually stored.
        assertTrue(switch.sharedPreferences.getBoolean("seek_by_favorites", false))
    }
}
