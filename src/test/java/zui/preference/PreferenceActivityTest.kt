/*
 * Robolectric tests of the framework-preference zui PreferenceActivity. They cover the button bar
 * set by intent extras, next-button reporting, radio button rows, switch rows with key handling
 * and rebinds, and arrow rows. start builds and resumes an activity from an intent. show installs
 * a screen of the given preferences and drains the looper. row asks the list adapter for a newly
 * bound view at an index rather than reading what is on screen.
 */
package zui.preference

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zui.platform.R

/** The framework-based preferences in the single-pane PreferenceActivity (library jobs L5 to L9). */
@RunWith(RobolectricTestRunner::class)
class PreferenceActivityTest {

    /**
     * The default intent has no extras, which is the case where the button bar stays hidden.
     */
    private fun start(intent: Intent = Intent()): PreferenceActivity =
        Robolectric.buildActivity(PreferenceActivity::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The deprecated framework preference APIs are used on purpose, hence the suppressions.
     */
    private fun PreferenceActivity.show(vararg preferences: android.preference.Preference) {
        @Suppress("DEPRECATION")
        val screen = preferenceManager.createPreferenceScreen(this)
        preferences.forEach { screen.addPreference(it) }
        @Suppress("DEPRECATION")
        preferenceScreen = screen
        idle()
    }

    /**
     * Passing a null convertView makes the adapter inflate and bind a new row on every call, so
     * each call reflects the preference's current state.
     */
    private fun PreferenceActivity.row(index: Int): View = listView.adapter.getView(index, null, listView)

    /** An activity with headers, so it keeps the framework layout. */
    class WithHeaders : PreferenceActivity() {
        override fun onBuildHeaders(target: MutableList<Header>) {
            // A single header keeps the header list non-empty.
            target += Header().apply { title = "Tuner" }
        }
        // The pair holds hasNextButton() and the nextButton property, so a test can check that
        // both agree.
        fun next(): Pair<Boolean, Button?> = hasNextButton() to nextButton
    }

    @Test
    fun buttonBarFollowsTheExtrasAndNextFinishesWithOk() {
        // The extras turn on the button bar, replace the next button's text and show the skip
        // button.
        val activity = start(Intent()
            .putExtra("extra_prefs_show_button_bar", true)
            .putExtra("extra_prefs_set_next_text", "Done")
            .putExtra("extra_prefs_show_skip", true))
        val footer = TextView(activity)
        // The footer must end up inside the list_footer container.
        activity.setListFooter(footer)

        assertTrue(activity.findViewById<View>(R.id.button_bar).isShown)
        assertEquals("Back", activity.findViewById<Button>(R.id.back_button).text.toString())
        assertTrue(activity.findViewById<View>(R.id.skip_button).isShown)
        assertEquals(R.id.list_footer, (footer.parent as View).id)
        val next = activity.findViewById<Button>(R.id.next_button)
        assertEquals("Done", next.text.toString())
        // Next must finish the activity with RESULT_OK.
        next.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun theFrameworkLayoutReportsItsOwnNextButtonWhileAnotherActivityComesAndGoes() {
        val withHeaders = Robolectric.buildActivity(WithHeaders::class.java,
            Intent().putExtra("extra_prefs_show_button_bar", true)).setup().get()
        // A second activity is created and then destroyed; the answer of the first must be the
        // same before and after.
        val other = Robolectric.buildActivity(PreferenceActivity::class.java).setup()
        assertTrue(withHeaders.next().first && withHeaders.next().second != null)
        other.destroy()
        assertTrue(withHeaders.next().first && withHeaders.next().second != null)
    }

    @Test
    fun withoutTheExtraTheButtonBarStaysHidden() {
        val activity = start()
        // The bar must be GONE, not just invisible, when the extra is absent.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_bar).visibility)
    }

    @Test
    fun radioButtonRowShowsItsCheckedState() {
        val activity = start()
        val radio = RadioButtonPreference(activity).apply { key = "fm_band"; title = "Europe" }
        activity.show(radio)
        // The check is made after show; row binds a new view, so the radio button must reflect the
        // new state.
        radio.isChecked = true
        assertTrue(activity.row(0).findViewById<RadioButton>(android.R.id.button1).isChecked)
    }

    @Test
    fun switchRowPersistsRealTogglesAndTakesKeys() {
        val activity = start()
        val heard = mutableListOf<Boolean>()
        val switch = SwitchPreferenceX(activity).apply {
            key = "notify"; title = "Notify"
            // Records every checked value the switch reports, in order.
            setSwitchListener(CompoundButton.OnCheckedChangeListener { _, checked -> heard += checked })
        }
        activity.show(switch)
        val widget = activity.row(0).findViewById<android.widget.Switch>(android.R.id.switch_widget)
        // Reads the stored value afresh on every call.
        val stored = { switch.sharedPreferences.getBoolean("notify", false) }

        // Toggling the widget directly must also write the value to shared preferences.
        widget.isChecked = true
        assertTrue(stored())
        // ENTER alone, without the switch having focus, must leave the stored true unchanged.
        switch.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue("a confirm key without focus on the switch leaves it", stored())
        // DPAD_RIGHT moves focus to the switch, so the following ENTER turns it off.
        switch.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        switch.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertFalse(stored())
        // Exactly two reports: the earlier unfocused ENTER produced none.
        assertEquals(listOf(true, false), heard)
    }

    @Test
    fun aToggledSwitchKeepsItsStateOnRebind() {
        val activity = start()
        val switch = SwitchPreferenceX(activity).apply { key = "notify"; title = "Notify" }
        activity.show(switch)
        // The widget of a detached row is toggled; the preference must take the state, and a newly
        // bound row must show it.
        activity.row(0).findViewById<android.widget.Switch>(android.R.id.switch_widget).isChecked = true
        idle()
        assertTrue(switch.isChecked)
        assertTrue(activity.row(0).findViewById<android.widget.Switch>(android.R.id.switch_widget).isChecked)
    }

    @Test
    fun arrowRowHoldsTheArrowAndCanHideIt() {
        val activity = start()
        val arrow = PreferenceWithArrow(activity).apply { key = "region"; title = "Region"; summary = "Europe" }
        activity.show(arrow)
        val row = activity.row(0)
        val frame = row.findViewById<LinearLayout>(android.R.id.widget_frame)
        assertEquals(1, frame.childCount)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.preference_title_maxWidth),
            row.findViewById<TextView>(android.R.id.title).maxWidth)
        arrow.setWidgetVisibility(View.GONE)
        assertEquals(View.GONE, frame.visibility)
    }

    @Test
    fun anArrowHiddenBeforeTheFirstBindStaysHidden() {
        val activity = start()
        // The arrow is hidden before the first bind, so the first bind must keep it hidden.
        val arrow = PreferenceWithArrow(activity).apply { key = "region"; title = "Region"; setWidgetVisibility(View.GONE) }
        activity.show(arrow)
        assertEquals(View.GONE, activity.row(0).findViewById<View>(android.R.id.widget_frame).visibility)
    }
}
