/*
 * Ties the recordings list to FMRecordingsViewModel and to a single playback at a time. The view
 * model's filesStream feeds the adapter, the empty view and the delete-all menu item. Deletes are
 * staged in the view model and committed when the undo snackbar times out or is swiped away, when
 * another delete is staged, or when the screen stops. Playback goes through a PlayerHolder that
 * first needs audio focus from PlayerFocusManager. adapter.playingUri mirrors the current player
 * so that its row shows a stop button.
 */
package com.motorola.fmplayer.recording

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.motorola.fmplayer.CloseActionReceiver
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.OnRecordingListControlsTouchListener
import com.motorola.fmplayer.model.FMFile
import com.motorola.fmplayer.player.PlaybackInfoListener
import com.motorola.fmplayer.player.PlayerAdapter
import com.motorola.fmplayer.player.PlayerFocusManager
import com.motorola.fmplayer.player.PlayerHolder
import com.motorola.fmplayer.utils.CustomToast
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject
import java.io.IOException

/**
 * The recordings screen, newest first: play and stop a recording, rename it, swipe it away or
 * delete all, each delete undone until its snackbar goes. The light and dark screens differ only
 * in their theme.
 */
abstract class FMRecordingsActivity : FMBaseActivity(), OnRecordingListControlsTouchListener,
    FMRecordingsRenameDialog.FmRecordingsRenameListener {

    /**
     * ViewModelProvider returns the same view model after the activity is recreated, so the list
     * and any staged delete survive rotation.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(FMRecordingsViewModel::class.java) }
    private val playerFocusManager: PlayerFocusManager by inject()
    private val closeActionReceiver by lazy { CloseActionReceiver(this) }
    private val adapter = FMRecordingsAdapter(this)
    private var player: PlayerAdapter? = null
    private var undoBar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recordings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val list: RecyclerView = findViewById(R.id.recordings_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        ItemTouchHelper(adapter.swipeCallback).attachToRecyclerView(list)

        val empty: View = findViewById(R.id.recordings_empty)
        viewModel.filesStream.observe(this, Observer { files ->
            // The view model posts its own list each time, so the adapter keeps a copy.
            adapter.files = files.toList()
            empty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
            invalidateOptionsMenu()
        })
        // After a recreation the view model already holds the list, and the observer above
        // receives it without a second load.
        if (!viewModel.isDataFetched) {
            viewModel.loadList()
        }
        // The lambda closes this screen; the registration is undone in onDestroy.
        closeActionReceiver.register { finish() }
    }

    override fun onStop() {
        super.onStop()
        // Playback never continues once the screen is no longer visible, since the player and its
        // focus are released here.
        stopPlayback()
        // Leaving the screen ends the chance to undo.
        undoBar?.dismiss()
        viewModel.commitDelete(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        closeActionReceiver.unregister()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.recordings, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // invalidateOptionsMenu in the list observer reruns this check after each change of the
        // list.
        menu.findItem(R.id.recordings_delete_all).isEnabled = !viewModel.isDeletableListEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.recordings_delete_all -> {
            // Playback is stopped unconditionally, since the playing recording may be among those
            // removed.
            stopPlayback()
            stageDelete { viewModel.removeAllFromList() }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSwipeDismissView(position: Int) {
        // The item is read before removal, because positions shift once the file leaves the list.
        if (viewModel.getItem(position)?.uri == adapter.playingUri) {
            stopPlayback()
        }
        stageDelete { viewModel.removeFileFromList(position) }
    }

    override fun onPlayButtonClicked(fmFile: FMFile) {
        // Tapping the playing row only stops it; tapping another row stops the current recording
        // and starts the tapped one.
        val wasPlaying = fmFile.uri == adapter.playingUri
        stopPlayback()
        if (!wasPlaying) {
            startPlayback(fmFile)
        }
    }

    override fun onShowContextMenu(position: Int, view: View, showDelete: Boolean, showEdit: Boolean) {
        // A position that no longer maps to a file shows no menu.
        val file = viewModel.getItem(position) ?: return
        PopupMenu(this, view).apply {
            menuInflater.inflate(R.menu.recording_item, menu)
            menu.findItem(R.id.recording_rename).isVisible = showEdit
            menu.findItem(R.id.recording_delete).isVisible = showDelete
            setOnMenuItemClickListener {
                if (it.itemId == R.id.recording_rename) {
                    FMRecordingsRenameDialog.newInstance(file.name, position)
                        .showAllowingStateLoss(supportFragmentManager, TAG_RENAME_DIALOG)
                } else {
                    // The menu's delete goes through the swipe path, so it stops playback of that
                    // file and offers undo too.
                    onSwipeDismissView(position)
                }
                true
            }
            show()
        }
    }

    override fun onRenameAccepted(dialog: FMRecordingsRenameDialog?, name: String, position: Int) {
        // The dialog stays open on a refused name, so that another can be typed.
        if (viewModel.rename(this, position, name)) {
            dialog?.dismiss()
        } else {
            CustomToast(this, getString(R.string.file_already_exists), Toast.LENGTH_SHORT)
        }
    }

    /**
     * The staged delete of an earlier swipe is committed first: the view model keys its staged
     * files by position, and a second staging at the same position would lose the first file.
     */
    private fun stageDelete(remove: () -> Unit) {
        // dismiss() reports DISMISS_EVENT_MANUAL, which the callback ignores, so the next line's
        // commit is what makes the earlier delete final.
        undoBar?.dismiss()
        viewModel.commitDelete(this)
        remove()
        undoBar = Snackbar.make(findViewById(android.R.id.content), R.string.recordings_deleted, Snackbar.LENGTH_LONG)
            .setAction(R.string.recordings_undo) { viewModel.undoDelete() }
            .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(bar: Snackbar, event: Int) {
                    // Undo, a dismissal by the screen and a following snackbar end it otherwise.
                    if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_SWIPE) {
                        viewModel.commitDelete(this@FMRecordingsActivity)
                    }
                }
            })
            .apply { show() }
    }

    private fun startPlayback(fmFile: FMFile) {
        val holder = PlayerHolder(this, object : PlaybackInfoListener() {
            // When a recording ends, the player is released and its row switches back to the play
            // icon.
            override fun onPlaybackCompleted() = stopPlayback()
        })
        // Without focus nothing plays and the row keeps its play button.
        if (!playerFocusManager.requestFocus(holder)) {
            return
        }
        try {
            // player and playingUri are set only after init succeeds; on failure the holder and
            // the focus are both given back, so nothing is left holding focus.
            holder.init(fmFile.uri.toString(), null)
            player = holder
            adapter.playingUri = fmFile.uri
        } catch (e: IOException) {
            Log.e(TAG, "Cannot play ${fmFile.uri} - ${e.message}")
            holder.release()
            playerFocusManager.abandonFocus()
        }
    }

    private fun stopPlayback() {
        // Focus is given back only when a player exists, but the row state is cleared either way.
        player?.run {
            release()
            playerFocusManager.abandonFocus()
        }
        player = null
        adapter.playingUri = null
    }

    private companion object {
        val TAG = Logger.getTag()
        const val TAG_RENAME_DIALOG = "rename_dialog"
    }
}

class FMRecordingsActivityDefault : FMRecordingsActivity()

class FMRecordingsActivityDark : FMRecordingsActivity()
