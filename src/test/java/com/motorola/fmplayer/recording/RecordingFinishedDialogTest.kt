/*
 * Creates a finished recording through the storage helpers, shows RecordingFinishedDialog for its
 * uri on a plain AppCompatActivity, and renames the recording through it. A name taken by another
 * entry keeps the dialog open with a toast. A free name dismisses the dialog, and the rename
 * reaches the MediaStore later.
 */
package com.motorola.fmplayer.recording

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.motorola.fmplayer.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The dialog the main screen shows when a recording has been saved, over the recording the service made. */
@RunWith(RobolectricTestRunner::class)
class RecordingFinishedDialogTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun renamesTheRecordingAndStaysOpenOnATakenName() {
        Recordings.mount()
        // Morning.aac gives the dialog a taken name to collide with.
        Recordings.add("Morning.aac", 1_000)
        val utils = StorageDependencies().fmRecordingUtils
        // getNewRecordingUri makes a pending entry for 98,500, and setRecordingFinished clears the
        // pending flag and hands back the uri; both may return null, hence the !!.
        val uri = utils.setRecordingFinished(app, utils.getNewRecordingUri(app, 98_500)!!)!!

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // showAllowingStateLoss commits the fragment without checking the host's saved state.
        RecordingFinishedDialog.create(uri).showAllowingStateLoss(host.supportFragmentManager, "recording_dialog")
        // Idling runs the commit, so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (host.supportFragmentManager.findFragmentByTag("recording_dialog") as RecordingFinishedDialog).dialog as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.dialog_rec_name)!!
        // The suggested name has no .aac extension, and 98,500 shows as 98.5.
        assertEquals("Recording 1_98.5", name.text.toString())

        name.setText("Morning")
        // "Morning" matches Morning.aac once the extension is added.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        name.setText("Evening news")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The rename runs on a worker thread.
        repeat(50) { if (!Recordings.names().contains("Evening news.aac")) Thread.sleep(20) }
        // In _ID order the renamed recording stays second, after Morning.aac.
        assertEquals(listOf("Morning.aac", "Evening news.aac"), Recordings.names())
    }
}
