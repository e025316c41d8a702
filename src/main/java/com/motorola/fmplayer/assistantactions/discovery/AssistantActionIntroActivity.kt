/*
 * Shows an introduction screen for assistant actions and marks feature discovery as active from
 * onCreate until onDestroy. One button records a check-in event and then opens the voice commands
 * screen, and the other closes this screen. onStart closes the screen whenever assistant actions
 * are reported as unsupported.
 */
package com.motorola.fmplayer.assistantactions.discovery

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.assistantactions.availablecommands.VoiceCommandsActivity
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

class AssistantActionIntroActivity : FMBaseActivity() {
    private val featureDiscoveryInteractor: GAAFeatureDiscoveryInteractor by inject()
    private val googleAssistantActions: GoogleAssistantActions by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistant_action_intro)

        // Paired with the reset in onDestroy, so the flag stays set for this activity's whole
        // lifetime.
        featureDiscoveryInteractor.setDuringDiscovery(true)

        findViewById<Button>(R.id.btn_commands).setOnClickListener {
            // The event is recorded before navigation, so it is logged on every click.
            CheckinMethods.assistantActionsVoiceCommandsClicked()
            goToVoiceCommandsScreen()
        }
        findViewById<Button>(R.id.btn_ok).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        featureDiscoveryInteractor.setDuringDiscovery(false)
    }

    private fun goToVoiceCommandsScreen() {
        if (Logger.DEBUG) {
            Log.d(TAG, "goToVoiceCommandsScreen() called")
        }

        startActivity(Intent(this, VoiceCommandsActivity::class.java))
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start rather than only at creation, so returning to this screen after
        // support is lost also closes it.
        if (!googleAssistantActions.isSupported()) {
            finish()
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
