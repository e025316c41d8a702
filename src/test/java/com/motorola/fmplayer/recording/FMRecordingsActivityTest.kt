/*
 * Opens FMRecordingsActivity the way the app does, through ChangeThemeActivity, over entries that
 * Recordings puts in Robolectric's MediaStore. The tests then drive it with clicks, swipes, menus
 * and dialogs. Because results arrive through the main looper, every step is followed by settle.
 * Deletions stay pending during the snackbar's undo chance, so the tests let five seconds of
 * looper time pass before checking the MediaStore.
 */
package com.motorola.fmplayer.recording

import android.content.Intent
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.ChangeThemeActivity
import com.motorola.fmplayer.CloseActionReceiver
import com.motorola.fmplayer.Phone
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.FMUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The recordings screen as the drawer's entry opens it, over recordings in the MediaStore. */
@RunWith(RobolectricTestRunner::class)
class FMRecordingsActivityTest {

    private val phone = Phone()
    private lateinit var screen: FMRecordingsActivity
    /**
     * This is a getter, so each use reads the list of the screen that open() last assigned.
     */
    private val list get() = screen.findViewById<RecyclerView>(R.id.recordings_list)

    /**
     * Before each test, mounts the primary volume with Recordings' default of 1,000,000 free
     * blocks.
     */
    @Before
    fun mount() = Recordings.mount()

    @After
    fun stop() = stopKoin()

    private fun open() {
        FMUtils.setInt(phone.app, "CTA_DIALOG_KEY", 1)
        // ChangeThemeActivity is asked for the recordings screen; phone.next() then gives the
        // FMRecordingsActivity that follows it.
        Robolectric.buildActivity(ChangeThemeActivity::class.java, Intent(phone.app, ChangeThemeActivity::class.java)
            .putExtra(ChangeThemeActivity.CHANGE_ACTIVITY, ChangeThemeActivity.RECORDINGS_ACTIVITY)).setup()
        screen = phone.next()
        // open() waits for at least one row, so each test adds a recording first; with none,
        // settle gives up after its rounds without failing.
        settle { list.adapter!!.itemCount > 0 }
    }

    /** Runs the main looper until the view model's worker thread has posted what waitFor needs. */
    private fun settle(waitFor: () -> Boolean = { true }) {
        // Runs at most 100 rounds with 20 ms sleeps, about two seconds, and returns quietly either
        // way, leaving failure to the assertion that follows.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (waitFor()) return
            Thread.sleep(20)
        }
    }

    /**
     * Takes the first text of each child view, so only rows the RecyclerView has laid out are
     * listed.
     */
    private fun rows() = (0 until list.childCount).map { Phone.texts(list.getChildAt(it)).first() }

    /**
     * A name that is not shown gives index -1, for which getChildAt returns null.
     */
    private fun row(name: String) = list.getChildAt(rows().indexOf(name))

    /**
     * Five seconds of looper time end the undo chance, and only then does a deletion reach the
     * MediaStore.
     */
    private fun undoChanceEnds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun listsNewestFirstAndPlaysAndStopsARecording() {
        Recordings.add("Morning.aac", 1_000)
        val evening = Recordings.add("Evening.aac", 3_000)
        Recordings.add("Noon.aac", 2_000)
        // Gives Evening a 65,000 ms duration in the shadow media player so that it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, evening), ShadowMediaPlayer.MediaInfo(65_000, 0))
        open()
        assertTrue("no theme preference means dark", screen is FMRecordingsActivityDark)
        // The list is ordered by date added, newest first: 3,000, then 2,000, then 1,000 seconds.
        assertEquals(listOf("Evening.aac", "Noon.aac", "Morning.aac"), rows())

        // The button is looked up on each use, as the row may be rebound after a click.
        val play = { row("Evening.aac").findViewById<ImageButton>(R.id.recording_play) }
        play().performClick()
        settle()
        // Playing shows the stop icon and has requested audio focus.
        assertEquals(R.drawable.ic_recording_stop, shadowOf(play().drawable).createdFromResId)
        val audio = shadowOf(phone.app.getSystemService(AudioManager::class.java))
        assertNotNull(audio.lastAudioFocusRequest)

        // A second click stops playback, brings back the play icon and gives up focus.
        play().performClick()
        settle()
        assertEquals(R.drawable.ic_recording_play, shadowOf(play().drawable).createdFromResId)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    /** Live threads of scheduled executors, such as the player's position ticker. */
    private fun tickers() = Thread.getAllStackTraces().keys.count { thread ->
        thread.isAlive && thread.stackTrace.any { it.className.startsWith("java.util.concurrent.ScheduledThreadPoolExecutor") }
    }

    @Test
    fun aPlaybackResumedAfterAShortFocusLossAndThenStoppedLeavesNoPositionTickerRunning() {
        val evening = Recordings.add("Evening.aac", 3_000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, evening), ShadowMediaPlayer.MediaInfo(65_000, 0))
        open()
        // Takes a baseline count, as other scheduled executors may already be running.
        val before = tickers()
        val play = { row("Evening.aac").findViewById<ImageButton>(R.id.recording_play) }
        play().performClick()
        // Starting playback adds exactly one ticker.
        settle { tickers() == before + 1 }
        val focus = shadowOf(phone.app.getSystemService(AudioManager::class.java))
            .lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A short loss followed by a regain resumes playback without starting a second ticker.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        settle()
        assertEquals(before + 1, tickers())

        play().performClick()
        // Stopping brings the count back to the baseline.
        settle { tickers() == before }
        assertEquals(before, tickers())
    }

    @Test
    fun renamesThroughTheDialogAndRefusesATakenOrEmptyName() {
        Recordings.add("Old.aac", 1_000)
        Recordings.add("New.aac", 2_000)
        open()
        row("New.aac").findViewById<View>(R.id.recording_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Invokes the popup's Rename item through its click listener.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.recording_rename))
        settle()
        val dialog = (screen.supportFragmentManager.findFragmentByTag("rename_dialog") as DialogFragment).dialog as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.dialog_rec_name)!!
        val done = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The field starts with the full display name, extension included.
        assertEquals("New.aac", name.text.toString())

        name.setText("")
        assertFalse(done.isEnabled)
        // "Old" is taken as "Old.aac", so a toast reports the clash, the dialog stays open and the
        // MediaStore is unchanged.
        name.setText("Old")
        done.performClick()
        settle()
        assertEquals(phone.app.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Old.aac", "New.aac"), Recordings.names())

        name.setText("Concert")
        done.performClick()
        settle { rows().contains("Concert.aac") }
        assertFalse(dialog.isShowing)
        // The renamed entry keeps its date added of 2,000, so it stays first in the list, and it
        // keeps its place in the MediaStore's _ID order.
        assertEquals(listOf("Concert.aac", "Old.aac"), rows())
        assertEquals(listOf("Old.aac", "Concert.aac"), Recordings.names())
    }

    @Test
    fun swipeDeletesWithUndoAndDeleteAllLeavesOtherAppsRecordings() {
        // This recording belongs to another package and is the oldest entry.
        Recordings.add("Other app.aac", 500, owner = "org.example.recorder")
        Recordings.add("A.aac", 1_000)
        Recordings.add("B.aac", 2_000)
        Recordings.add("C.aac", 3_000)
        open()
        val adapter = list.adapter as FMRecordingsAdapter
        // Calls the adapter's swipe callback directly with a left swipe, then settles.
        val swipe = { name: String ->
            adapter.swipeCallback.onSwiped(list.getChildViewHolder(row(name)), ItemTouchHelper.LEFT)
            settle()
        }

        swipe("B.aac")
        // B leaves the list at once, while the MediaStore still holds all four entries until the
        // undo chance ends.
        assertEquals(listOf("C.aac", "A.aac", "Other app.aac"), rows())
        // The snackbar's action is the undo.
        screen.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        settle()
        assertEquals(listOf("C.aac", "B.aac", "A.aac", "Other app.aac"), rows())
        undoChanceEnds()
        assertEquals(4, Recordings.names().size)

        swipe("C.aac")
        undoChanceEnds()
        // Once the undo chance passes, C is removed from the MediaStore; the names stay in _ID
        // order.
        assertEquals(listOf("Other app.aac", "A.aac", "B.aac"), Recordings.names())

        // Delete all clears A and B but leaves the other package's recording, both on screen and
        // after the undo chance ends.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.recordings_delete_all))
        settle()
        assertEquals(listOf("Other app.aac"), rows())
        undoChanceEnds()
        assertEquals(listOf("Other app.aac"), Recordings.names())
    }

    @Test
    fun undoPutsBackRecordingsStagedOneByOneFromTheEndUntilTheListWasEmpty() {
        Recordings.add("A.aac", 1_000)
        Recordings.add("B.aac", 2_000)
        Recordings.add("C.aac", 3_000)
        open()
        // This is the same view model the screen uses. Removing index 2, then 1, then 0 takes the
        // current last item each time until the list is empty, and one undo brings back all three.
        val model = ViewModelProvider(screen)[FMRecordingsViewModel::class.java]
        (2 downTo 0).forEach { model.removeFileFromList(it) }
        model.undoDelete()
        settle()
        // The rows are sorted, because only which recordings come back is checked, not their
        // order.
        assertEquals(listOf("A.aac", "B.aac", "C.aac"), rows().sorted())
    }

    @Test
    fun closesOnTheCloseBroadcast() {
        Recordings.add("A.aac", 1_000)
        open()
        // The close broadcast finishes the screen.
        CloseActionReceiver.sendCloseMessage(phone.app)
        settle()
        assertTrue(screen.isFinishing)
    }
}
