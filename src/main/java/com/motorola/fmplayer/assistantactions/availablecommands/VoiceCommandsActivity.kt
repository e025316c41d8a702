/*
 * Shows a help list of assistant voice commands. setupAdapter fills the adapter with two
 * description entries and seven command entries, each command pairing a label with a phrase array.
 * The adapter's own state is saved and restored alongside the activity's, and onStart closes the
 * screen whenever the assistant check fails.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.os.Bundle
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.motorola.fmplayer.CurrentTheme
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.customview.GroupDividerItemDecoration

import org.koin.android.ext.android.inject

/**
 * Activity that lists all the voice commands supported.
 */
class VoiceCommandsActivity : FMBaseActivity() {

    /**
     * Lazy, so the same instance is reused by setupAdapter and by the save and restore callbacks.
     */
    private val adapter by lazy {
        VoiceElementsRecyclerAdapter(this)
    }

    private val googleAssistantActions: GoogleAssistantActions by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied after super.onCreate but before setContentView, so the inflated layout uses this
        // style.
        if (CurrentTheme.isLightTheme) {
            setTheme(R.style.VoiceCommandsScreen)
        }

        setContentView(R.layout.activity_voice_commands)

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = resources.getString(R.string.g_action_voice_commands_title)
        }

        setupAdapter()
    }

    private fun setupAdapter() {
        findViewById<RecyclerView>(R.id.rv_voice_commands).apply {
            adapter = this@VoiceCommandsActivity.adapter
            layoutManager = LinearLayoutManager(this@VoiceCommandsActivity)
            addItemDecoration(GroupDividerItemDecoration(this@VoiceCommandsActivity))
        }

        // Rebuilt on every onCreate, including recreation. onRestoreInstanceState runs later, so
        // restored adapter state lands on this fresh list.
        adapter.voiceElements = (
            mutableListOf(
                VoiceDescription(R.string.g_action_voice_commands_invoke_assistant),
                VoiceDescription(R.string.g_action_voice_commands_syntax),
                VoiceCommand(R.string.g_action_command_tune_label, R.array.g_action_command_tune_phrases),
                VoiceCommand(
                    R.string.g_action_command_play_favorite_label,
                    R.array.g_action_command_play_favorite_phrases
                ),
                VoiceCommand(R.string.g_action_command_open_label, R.array.g_action_command_open_phrases),
                VoiceCommand(R.string.g_action_command_scan_label, R.array.g_action_command_scan_phrases),
                VoiceCommand(R.string.g_action_command_close_label, R.array.g_action_command_close_phrases),
                VoiceCommand(R.string.g_action_command_seek_label, R.array.g_action_command_seek_phrases),
                VoiceCommand(R.string.g_action_command_volume_label, R.array.g_action_command_volume_phrases)
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The adapter writes into the same bundle the system keeps for recreation.
        adapter.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        adapter.onRestoreInstanceState(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow closes the screen, and the call still falls through to super.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // Ensure this is shown only when supported
        if (!googleAssistantActions.isSupported()) {
            // Checked on every start rather than once, so returning after a locale change can also
            // close the screen.
            finish()
        }
    }

}
