/*
 * Receives an assistant voice-command intent, parses it into an action, records check-in events,
 * passes the action to the handler and then finishes. The parser, handler and discovery interactor
 * come from Koin. Instrumentation is sent before handling, so a command is counted even if
 * handling throws.
 */
package com.motorola.fmplayer.assistantactions

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

class AssistantActionsActivity : AppCompatActivity() {

    /**
     * These are injected lazily, so each is resolved from Koin on its first use in
     * handleIntentAndFinish.
     */
    private val actionParser: AssistantActionParser by inject()
    private val actionHandler: AssistantActionHandler by inject()
    private val featureDiscoveryInteractor: GAAFeatureDiscoveryInteractor by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntentAndFinish(intent)
    }

    /**
     * Only onCreate calls this, so each launch processes its starting intent once.
     */
    private fun handleIntentAndFinish(intent: Intent?) {
        if (Logger.DEBUG) Log.d(TAG, "handleIntentAndFinish() intent = [$intent]")

        if (intent != null) {
            val action = intent?.let { actionParser.parse(it) }
            // Each non-null intent is counted, even if no action is handled.
            sendInstrumentationEvent(intent = intent, action = action)

            if (action != null) {
                if (Logger.DEBUG) Log.d(TAG, "Parsed action - $action")
                actionHandler.handle(action)
            }
        }
        // This is also reached for a null intent, so the activity closes after every launch that
        // completes normally.
        finish()
    }

    private fun sendInstrumentationEvent(intent: Intent, action: AssistantAction?) {
        // Discovery use is counted in addition to the per-action event below, not instead of it.
        if (featureDiscoveryInteractor.isDuringDiscovery()) {
            CheckinMethods.voiceCommandDuringDiscovery()
        }
        // Intent actions other than these five send no per-action event.
        when (intent.action) {
            "com.motorola.fmplayer.intent.action.OPEN" -> CheckinMethods.openVoiceCommand()
            "com.motorola.fmplayer.intent.action.CLOSE" -> CheckinMethods.closeVoiceCommand()
            "com.motorola.fmplayer.intent.action.SCAN" -> CheckinMethods.scanVoiceCommand()
            "com.motorola.fmplayer.intent.action.TUNE_STATION" -> {
                // By name unless the parser read a (possibly unreadable) spoken frequency.
                CheckinMethods.tuneVoiceCommand((action as? TuneAction)?.name != null)
            }
            "com.motorola.fmplayer.intent.action.PLAY_FAVORITES" -> CheckinMethods.playFavoriteVoiceCommand()
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
