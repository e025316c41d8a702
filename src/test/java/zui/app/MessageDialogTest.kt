/*
 * Checks the library's MessageDialog through its Builder inside a Robolectric activity, reading
 * the inflated views by id. The types covered are a warning with paired items and a check box, an
 * information dialog fed by an adapter, a text input with a timed error, and a bottom list. Every
 * button and list click goes to one listener that records which. The tests therefore compare the
 * sequence of which values, after idle drains the main looper.
 */
package zui.app

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zui.platform.R
import zui.widget.PairedItemListAdapter
import java.time.Duration

/** The message dialog (library job L1), built the way the app's consent dialog builds it. */
@RunWith(RobolectricTestRunner::class)
class MessageDialogTest {

    /**
     * setup() takes the activity through to resumed and visible before any dialog is shown on it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val clicks = mutableListOf<Int>()
    private val listener = DialogInterface.OnClickListener { _, which -> clicks += which }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun consentDialog(onChecked: (Boolean) -> Unit = {}) = MessageDialog.Builder(activity)
        .setTitle("Before you start")
        .setMessageDialogType(MessageDialog.TYPE_WARNING)
        .setCheckMessage("Don't ask again", true)
        .setPairedItems(arrayOf("Storage", "Microphone"), arrayOf("keeps recordings", "records the radio"),
            MessageDialog.ITEM_HIGHLIGHT_TITLE)
        .setPositiveButton("Agree", listener)
        .setNegativeButton("Quit", listener)
        .setOnCheckedChangeListener { _, isChecked -> onChecked(isChecked) }
        .setCancelable(false)
        .create()

    private fun itemTexts(dialog: MessageDialog): List<Pair<String, String>> {
        // Each item repeats the alertTitle and message ids, so lookups start from the item rather
        // than the dialog.
        val items = dialog.findViewById<ViewGroup>(R.id.scrollView).findViewById<ViewGroup>(R.id.contentPanel)
        return (0 until items.childCount).map { i ->
            val item = items.getChildAt(i)
            item.findViewById<TextView>(R.id.alertTitle).text.toString() to
                item.findViewById<TextView>(R.id.message).text.toString()
        }
    }

    @Test
    fun consentDialogShowsTitleItemsAndCheckBoxAndReportsTheButtonPressed() {
        val checks = mutableListOf<Boolean>()
        val dialog = consentDialog { checks += it }
        dialog.show()

        assertEquals("Before you start", dialog.findViewById<TextView>(R.id.alertTitle).text.toString())
        assertEquals(listOf("Storage" to "keeps recordings", "Microphone" to "records the radio"), itemTexts(dialog))
        // Searching under scrollView finds the first item's title, not the dialog's own
        // alertTitle.
        val firstTitle = dialog.findViewById<ViewGroup>(R.id.scrollView).findViewById<TextView>(R.id.alertTitle)
        assertEquals("the highlighted titles are bold", Typeface.BOLD, firstTitle.typeface.style)
        val box = dialog.checkWidget
        assertEquals("Don't ask again", box.text.toString())
        assertTrue(box.isChecked && box.isShown)

        // Clicking the checked box reports false, once.
        box.performClick()
        assertEquals(listOf(false), checks)
        // button1 is the positive button, reported as BUTTON_POSITIVE.
        dialog.findViewById<Button>(android.R.id.button1).performClick()
        idle()
        assertEquals(listOf(DialogInterface.BUTTON_POSITIVE), clicks)
        assertFalse("a button closes the dialog", dialog.isShowing)
    }

    @Test
    fun backIsTheNegativeButtonAndDoesNothingWithoutOne() {
        val dialog = consentDialog()
        dialog.show()
        // Back acts as the negative button even though the dialog is not cancelable.
        dialog.onBackPressed()
        idle()
        assertEquals(listOf(DialogInterface.BUTTON_NEGATIVE), clicks)
        assertFalse(dialog.isShowing)

        // Without a negative button, back leaves the dialog showing, and clicks keeps its single
        // earlier entry.
        val noNegative = MessageDialog.Builder(activity).setMessage("Scanning").setPositiveButton("OK", listener).show()
        noNegative.onBackPressed()
        idle()
        assertTrue(noNegative.isShowing)
        assertEquals(listOf(DialogInterface.BUTTON_NEGATIVE), clicks)
    }

    @Test
    fun informationDialogListsThePairsAsLinesAndFollowsItsAdapter() {
        // A null message shows the title alone, as "Name".
        val pairs = mutableListOf<Pair<String, String?>>("Frequency" to "98.5", "Name" to null)
        val adapter = object : PairedItemListAdapter() {
            override fun getCount() = pairs.size
            override fun getItemTitle(position: Int) = pairs[position].first
            override fun getItemMessage(position: Int) = pairs[position].second
            // getView returns null, yet the text below is still built from each title and message.
            override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup?) = null
        }
        val dialog = MessageDialog.Builder(activity).setMessageDialogType(MessageDialog.TYPE_INFORMATION)
            .setPairedItems(adapter).show()
        val text = { dialog.findViewById<TextView>(R.id.message).text.toString() }
        // Each pair becomes "title: message", with one pair per line joined by \n.
        assertEquals("Frequency: 98.5\nName", text())

        pairs[1] = "Name" to "Radio One"
        // notifyDataSetChanged alone must redraw the text with the new message.
        adapter.notifyDataSetChanged()
        assertEquals("Frequency: 98.5\nName: Radio One", text())
    }

    @Test
    fun editorErrorShowsForTwoSecondsOnTheErrorBackground() {
        val dialog = MessageDialog.Builder(activity).setMessageDialogType(MessageDialog.TYPE_TEXTINPUT)
            .setEditorText("Radio One").setEditorHint("Name").show()
        assertEquals("Radio One", dialog.editorText.toString())
        assertEquals("Name", dialog.editorHintText.toString())

        // The error appears in android.R.id.message.
        dialog.setEditorErrorMessage("Name in use")
        val error = dialog.findViewById<TextView>(android.R.id.message)
        assertTrue(error.isShown)
        assertEquals("Name in use", dialog.editorErrorMessage.toString())
        // Two seconds of looper time must hide the error and empty its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse("the error clears itself", error.isShown)
        assertEquals("", dialog.editorErrorMessage.toString())
    }

    @Test
    fun bottomDialogKeepsItsOffsetsAndAnimatesByListLength() {
        // A dialog built with plain items sits at the bottom, raised by the offset.
        val dialog = MessageDialog.Builder(activity).setTitle("Output")
            .setItems(arrayOf("Speaker", "Headset"), listener).show()
        val offset = activity.resources.getDimensionPixelSize(R.dimen.bottom_dialog_offset_zui)
        val attributes = dialog.window!!.attributes
        assertEquals(Gravity.BOTTOM, attributes.gravity)
        assertEquals(offset, attributes.y)
        assertEquals(R.style.ActionBarShortMenu, attributes.windowAnimations)

        // Position 1 is reported as which = 1, and the click closes the dialog.
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("a plain list item is a click on its index and closes the dialog", listOf(1), clicks)
        assertFalse(dialog.isShowing)
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    fun bottomDialogInPortraitSpansTheWidthBetweenItsOffsets() {
        val dialog = MessageDialog.Builder(activity).setTitle("Output").setItems(arrayOf("Speaker"), listener).show()
        val offset = activity.resources.getDimensionPixelSize(R.dimen.bottom_dialog_offset_zui)
        // The width is the screen width minus the offset on each side.
        assertEquals(activity.resources.displayMetrics.widthPixels - 2 * offset, dialog.window!!.attributes.width)
    }
}
