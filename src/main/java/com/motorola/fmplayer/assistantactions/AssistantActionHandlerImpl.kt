/*
 * Turns each assistant action into an effect in the app. Open launches the main activity, and
 * close goes through CloseActionReceiver's close message. Scan, play favorite and tune start the
 * player service in the foreground with a matching action string. handle chooses the branch, and
 * each branch builds its intent from the context given at construction.
 */
package com.motorola.fmplayer.assistantactions

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.motorola.fmplayer.ChangeThemeActivity
import com.motorola.fmplayer.CloseActionReceiver
import com.motorola.fmplayer.service.MotoFMPlayerService
import com.motorola.fmplayer.utils.Logger

class AssistantActionHandlerImpl(private val context: Context) : AssistantActionHandler {

    override fun handle(action: AssistantAction) {
        if (Logger.DEBUG) {
            Log.d(TAG, "Executing action $action")
        }

        when {
            // Singleton actions are matched by equality and TuneAction by type. An action that
            // matches no branch falls through, and nothing happens.
            action == OpenAction -> handleOpenAction()
            action == CloseAction -> handleCloseAction()
            action == ScanAction -> handleScanAction()
            action == PlayFavoriteAction -> handlePlayFavoriteAction()
            action is TuneAction -> handleTuneAction(action.frequency, action.name)
            action == UnknownAction -> handleUnknownAction()
        }
    }

    private fun handleOpenAction() {
        if (Logger.DEBUG) {
            Log.d(TAG, "handleOpenAction() called")
        }
        // MAIN plus LAUNCHER asks for the same start as a launcher tap. NEW_TASK is required
        // because starting an activity from a non-activity context needs it.
        val openIntent = Intent(context, ChangeThemeActivity::class.java)
            .apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        context.startActivity(openIntent)
    }

    private fun handleCloseAction() {
        if (Logger.DEBUG) {
            Log.d(TAG, "handleCloseAction() called")
        }

        CloseActionReceiver.sendCloseMessage(context)
    }

    private fun handleScanAction() {
        if (Logger.DEBUG) {
            Log.d(TAG, "handleScanAction() called")
        }
        val scanIntent = Intent(
            context, MotoFMPlayerService::class.java
        ).apply {
            action = MotoFMPlayerService.ACTION_SCAN
        }

        // ContextCompat calls startForegroundService on Android 8 and later and startService
        // before that, so the service can be started while the app is in the background.
        ContextCompat.startForegroundService(context, scanIntent)
    }

    private fun handlePlayFavoriteAction() {
        if (Logger.DEBUG) {
            Log.d(TAG, "handlePlayFavoriteAction() called")
        }
        val playFavoriteIntent = Intent(
            context, MotoFMPlayerService::class.java
        ).apply {
            action = MotoFMPlayerService.ACTION_PLAY_FAVORITE
        }

        ContextCompat.startForegroundService(context, playFavoriteIntent)
    }

    private fun handleTuneAction(frequency: Int?, name: String?) {
        if (Logger.DEBUG) {
            Log.d(TAG, "handleTuneAction() called with frequency = [$frequency], name = [$name]")
        }

        // Frequency takes priority over name. If both are set, only the frequency extra is sent;
        // if neither is set, no intent is built and the service is not started.
        val intent = when {
            frequency != null -> {
                Intent(
                    context, MotoFMPlayerService::class.java
                ).apply {
                    action = MotoFMPlayerService.ACTION_TUNE_TO
                    putExtra(MotoFMPlayerService.EXTRA_STATION_FREQUENCY, frequency)
                }
            }
            name != null -> {
                Intent(
                    context, MotoFMPlayerService::class.java
                ).apply {
                    action = MotoFMPlayerService.ACTION_TUNE_TO
                    putExtra(MotoFMPlayerService.EXTRA_STATION_NAME, name)
                }
            }
            else -> null
        }

        if (intent != null) {
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Only logs, so an unrecognised request has no effect.
     */
    private fun handleUnknownAction() {
        if (Logger.DEBUG) {
            Log.d(TAG, "handleUnknownAction() called")
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
