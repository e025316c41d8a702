/*
 * Drives VoiceElementsRecyclerAdapter inside a real RecyclerView and renders each row as text plus
 * an arrow and a colour marker, so the state of each group can be compared as plain strings. The
 * list helper builds an adapter holding one description and two command groups, and can restore a
 * saved Bundle before the view is attached. The test expands groups, saves the state, rebuilds the
 * list from it, checks that the rows match, and then collapses a group.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.rows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The voice commands list: command groups open into their phrases, and keep that state. */
@RunWith(RobolectricTestRunner::class)
class VoiceElementsRecyclerAdapterTest {

    /**
     * Rows resolve their styled text, colours and drawables against the VoiceCommandsScreen style.
     */
    private val context by lazy { ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.VoiceCommandsScreen) }

    private fun list(state: Bundle? = null): Pair<RecyclerView, VoiceElementsRecyclerAdapter> {
        val adapter = VoiceElementsRecyclerAdapter(context)
        adapter.voiceElements = mutableListOf(
            VoiceDescription(R.string.g_action_voice_commands_syntax),
            VoiceCommand(R.string.g_action_command_tune_label, R.array.g_action_command_tune_phrases),
            VoiceCommand(R.string.g_action_command_close_label, R.array.g_action_command_close_phrases)
        )
        // Restoring happens before the adapter is attached, so the first layout already shows the
        // saved open groups. A null state leaves every group closed, as the first assertion shows.
        adapter.onRestoreInstanceState(state)
        return RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter } to adapter
    }

    /** Each row's text, a group's with its arrow and colour. */
    private fun RecyclerView.shown() = rows().map {
        val row = it.itemView as TextView
        // Index 2 of the relative drawables is the end drawable. Only group rows carry one, and
        // the up-arrow resource marks an open group.
        val arrow = row.compoundDrawablesRelative[2]?.let { d ->
            if (shadowOf(d).createdFromResId == R.drawable.ic_group_indicator_up) " ^" else " v"
        } ?: ""
        // The mask drops the alpha byte so the colour prints as six hex digits; for example,
        // 0xFF1565C0 gives #1565C0.
        row.text.toString() + arrow + if (arrow.isEmpty()) "" else String.format(" #%06X", row.currentTextColor and 0xFFFFFF)
    }

    @Test
    fun groupsOpenAndCloseOnATapAndKeepTheirStateAcrossARestart() {
        val (list, adapter) = list()
        val blue = "#1565C0"
        val grey = "#757575"
        assertEquals(listOf("Then say a command below. Touch a command to see what to say.",
            "Tune to a station v $grey", "Close the radio v $grey"), list.shown())

        // Row 0 is the description, and tapping it changes nothing. Row 1 opens the tune group and
        // inserts its two phrases, which moves the close group from row 2 to row 4.
        list.rows()[0].itemView.performClick()
        list.rows()[1].itemView.performClick()
        list.rows()[4].itemView.performClick()
        assertEquals(listOf("Then say a command below. Touch a command to see what to say.",
            "Tune to a station ^ $blue", "Tune to 98.5 on FM Radio", "Play Radio One on FM Radio",
            "Close the radio ^ $blue", "Close FM Radio"), list.shown())

        // The Bundle records which groups are open, and a new adapter restored from it shows the
        // same rows.
        val state = Bundle().also { adapter.onSaveInstanceState(it) }
        val (restored, _) = list(state)
        assertEquals(list.shown(), restored.shown())

        // Row 1 is the open tune group again. Closing it removes its phrases, so the still-open
        // close group moves back to row 2.
        restored.rows()[1].itemView.performClick()
        assertEquals(listOf("Then say a command below. Touch a command to see what to say.",
            "Tune to a station v $grey", "Close the radio ^ $blue", "Close FM Radio"), restored.shown())
        // Compares the full colour int as well, so the alpha must also be opaque, which the masked
        // string cannot show.
        assertEquals(Color.parseColor(grey), (restored.rows()[1].itemView as TextView).currentTextColor)
    }
}
