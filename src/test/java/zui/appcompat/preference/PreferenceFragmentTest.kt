/*
 * Robolectric tests of the zui PreferenceFragment hosted in a zui AppCompatActivity. They cover
 * row padding and state, switch persistence, arrow rows, category display, edit-text and list
 * dialogs, and the list's pull-past-top stretch. The fields run in order: the activity is set up,
 * the fragment is added, a new screen is created and installed, and prefs reads the manager's
 * shared preferences. Tests add preferences through add, fetch bound row views through row, and
 * reach dialogs through openDialog; each of these settles the looper first.
 */
package zui.appcompat.preference

import android.content.DialogInterface
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zui.appcompat.app.AppCompatActivity
import zui.platform.R
import java.time.Duration

/** The androidx-based preference list, its rows and its dialogs (library jobs L2 to L6). */
@RunWith(RobolectricTestRunner::class)
class PreferenceFragmentTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * commitNow runs the transaction at once, so the fragment's preferenceManager is ready for the
     * field initializers that follow.
     */
    private val fragment = PreferenceFragment().also {
        activity.fragmentManager.beginTransaction().add(R.id.contentPanel, it).commitNow()
    }
    private val context = fragment.preferenceManager.context
    private val screen: PreferenceScreen = fragment.preferenceManager.createPreferenceScreen(context)
        .also { fragment.preferenceScreen = it }
    private val prefs = fragment.preferenceManager.sharedPreferences

    /**
     * Advances the main looper clock by a second, so delayed work such as rebinding and the
     * snap-back after a pull has run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Key and title are set before the preference joins the screen; the title may be null, which
     * the bare-category case relies on.
     */
    private fun <T : androidx.preference.Preference> add(preference: T, key: String, title: String? = null): T {
        preference.key = key
        preference.title = title
        screen.addPreference(preference)
        settle()
        return preference
    }

    private fun row(preference: androidx.preference.Preference): View {
        settle()
        // The position is found by identity; if the preference is not a direct child of the
        // screen, indexOfFirst gives -1 and the view-holder lookup that follows fails.
        val position = (0 until screen.preferenceCount).indexOfFirst { screen.getPreference(it) === preference }
        // Only rows the RecyclerView has laid out have a view holder; for any other row the !!
        // throws.
        return fragment.listView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun openDialog(preference: androidx.preference.Preference): PreferenceDialogFragment {
        row(preference).performClick()
        settle()
        // This is the tag under which the androidx fragment shows its dialog; the cast fails if
        // the click opened no dialog.
        return activity.fragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")
            as PreferenceDialogFragment
    }

    @Test
    fun rowsTakeTheirPaddingAndActivatedStateAndTheSwitchPersistsItsValue() {
        val plain = add(Preference(context), "plain", "Plain")
        val switch = add(SwitchPreference(context), "notify", "Notify")

        plain.setPreferencePadding(11, 22)
        plain.setActivated(true)
        // The row is fetched after the setters, so the asserts see the values applied at bind
        // time.
        val plainRow = row(plain)
        assertEquals(11, plainRow.paddingStart)
        assertEquals(22, plainRow.paddingEnd)
        assertTrue(plainRow.isActivated)

        // A click on the row itself toggles the switch; with a false default, the check passes
        // only if true was written.
        row(switch).performClick()
        settle()
        assertTrue(prefs.getBoolean("notify", false))
        // The row is fetched again after settling, since the switch row may have been rebound to a
        // different view.
        val widget = row(switch).findViewById<View>(android.R.id.switch_widget)
        // The switch widget in the row must be the zui Switch, and it must now be checked.
        assertTrue(widget is zui.widget.Switch && widget.isChecked)
    }

    @Test
    fun arrowRowCapsItsTitleAndCanHideTheArrow() {
        val arrow = add(PreferenceWithArrow(context), "region", "Region")
        arrow.summary = "Europe"
        // widget_frame must hold the arrow image as its first child and be on screen.
        val frame = row(arrow).findViewById<View>(android.R.id.widget_frame) as android.view.ViewGroup
        assertTrue(frame.getChildAt(0) is ImageView && frame.isShown)
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.preference_title_maxWidth),
            row(arrow).findViewById<TextView>(android.R.id.title).maxWidth)

        // The frame reference predates this call, so the visibility change must reach the
        // already-bound view.
        arrow.setWidgetVisibility(View.GONE)
        assertEquals(View.GONE, frame.visibility)
    }

    @Test
    fun arrowRowSetUpBeforeItsFirstBindShowsThatSetUp() {
        // Everything is configured before the preference is added, so the first bind has to apply
        // the stored state.
        val arrow = PreferenceWithArrow(context).apply {
            summary = "Europe"
            setSummaryLocation(PreferenceWithArrow.LOCATION_BOTTOM)
            setWidgetVisibility(View.GONE)
        }
        add(arrow, "region", "Region")
        val row = row(arrow)
        // With LOCATION_BOTTOM, the title sits in a nested container rather than directly in the
        // row.
        assertTrue("the summary goes below the title", row.findViewById<View>(android.R.id.title).parent !== row)
        assertEquals(View.GONE, row.findViewById<View>(android.R.id.widget_frame).visibility)
    }

    @Test
    fun categoryShowsItsSummaryElseItsTitleElseADivider() {
        val titled = add(PreferenceCategory(context), "titled", "Recording")
        val summed = add(PreferenceCategory(context), "summed", "Hidden").apply { summary = "Where files go" }
        val bare = add(PreferenceCategory(context), "bare")
        // A category row cannot be selected.
        assertFalse(titled.isSelectable)

        // isShown is true only if the view and all its ancestors are visible and attached.
        fun shown(category: androidx.preference.Preference, id: Int) = row(category).findViewById<View>(id).isShown
        // A title with no summary shows the title and hides the divider; a summary replaces the
        // title; a category with neither shows only the divider.
        assertTrue(shown(titled, android.R.id.title) && !shown(titled, R.id.divider))
        assertTrue(shown(summed, android.R.id.summary) && !shown(summed, android.R.id.title) && !shown(summed, R.id.divider))
        assertTrue(shown(bare, R.id.divider))
    }

    @Test
    fun categoryWithACustomLayoutWithoutDividerShowsItsTitle() {
        // zui_preference_label is used as a category layout with no divider view, and the title
        // must still be shown.
        val custom = PreferenceCategory(context).apply { layoutResource = R.layout.zui_preference_label }
        add(custom, "custom", "Recording")
        assertTrue(row(custom).findViewById<View>(android.R.id.title).isShown)
    }

    @Test
    fun editTextDialogCommitsOnlyOnThePositiveButton() {
        val name = add(EditTextPreference(context), "name", "Name").apply { text = "Radio" }

        var dialog = openDialog(name) as EditTextPreferenceDialogFragment
        assertEquals("Radio", dialog.editText.text.toString())
        dialog.editText.setText("Radio One")
        // button2 is the negative button; cancelling must leave the stored text at "Radio".
        dialog.dialog.findViewById<View>(android.R.id.button2).performClick()
        settle()
        assertEquals("Radio", name.text)

        dialog = openDialog(name) as EditTextPreferenceDialogFragment
        val ok = dialog.dialog.findViewById<TextView>(android.R.id.button1)
        // The background colour is resolved from the dialog's own theme, with references followed,
        // so data holds the colour value.
        val background = TypedValue().also { dialog.dialog.context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        // Requires at least a 3:1 contrast ratio between the OK label and the dialog background.
        assertTrue("the button reads on the dialog in the app's theme", ColorUtils.calculateContrast(ok.currentTextColor, background.data) >= 3)
        dialog.editText.setText("Radio One")
        ok.performClick()
        settle()
        assertEquals("Radio One", name.text)
        assertEquals("Radio One", prefs.getString("name", null))
    }

    @Test
    fun listDialogsSetTheChosenValues() {
        val entries = arrayOf<CharSequence>("Speaker", "Headset", "Bluetooth")
        // The values are what gets stored; the entries are only the labels shown, so a label and
        // its value share an index.
        val values = arrayOf<CharSequence>("speaker", "wired", "bt")
        val single = add(ListPreference(context), "output", "Output").apply {
            this.entries = entries; entryValues = values; value = "speaker"
        }
        val multi = add(MultiSelectListPreference(context), "outputs", "Outputs").apply {
            this.entries = entries; entryValues = values; this.values = setOf("speaker")
        }

        var list = openDialog(single).dialog.listView
        // The initial value "speaker" is at index 0, so that item starts checked.
        assertEquals(0, list.checkedItemPosition)
        // A single-choice click on index 2 commits "bt" with no button press.
        list.performItemClick(null, 2, 2)
        settle()
        assertEquals("bt", single.value)

        list = openDialog(multi).dialog.listView
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.choiceMode)
        // Clicking index 0 unchecks "speaker" and clicking index 1 checks "wired", so after OK the
        // set is exactly {"wired"}.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        openDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(setOf("wired"), multi.values)
    }

    private fun openDialogButton(which: Int) {
        val dialog = activity.fragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")
            as PreferenceDialogFragment
        // button1 is the positive button; any other value clicks button2.
        val id = if (which == DialogInterface.BUTTON_POSITIVE) android.R.id.button1 else android.R.id.button2
        dialog.dialog.findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun pullingPastTheTopStretchesTheListAThirdOfTheCappedPullAndItSnapsBack() {
        add(Preference(context), "a", "A")
        add(Preference(context), "b", "B")
        val list = fragment.listView
        // Every event uses time 0 and x 50, so only y changes between events.
        fun touch(action: Int, y: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        val max = context.resources.getDimensionPixelSize(R.dimen.listview_x_pull_max_distance)

        touch(MotionEvent.ACTION_DOWN, 10f)
        // The finger moves 5 × max down, far past the cap, so the pull is limited to max and the
        // list shifts by max / 3 with integer division: for example, max 100 gives 33 and max 90
        // gives 30.
        touch(MotionEvent.ACTION_MOVE, 10f + 5 * max)
        assertEquals((max / 3).toFloat(), list.translationY)
        touch(MotionEvent.ACTION_UP, 10f + 5 * max)
        settle()
        // After release and a second of looper time, the list is back at its rest position.
        assertEquals(0f, list.translationY)
    }
}
