package com.motorola.fmplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.motorola.fmplayer.service.MotoFMPlayerService

/**
 * Receives the media buttons (headset hook, play, pause, next, previous) while the radio holds
 * audio focus and hands each press to MotoFMPlayerService. A press arrives as a key down and a key
 * up; only the first key down is passed on, so one press acts once.
 */
class FMReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return
        ContextCompat.startForegroundService(context,
            Intent(context, MotoFMPlayerService::class.java)
                .setAction(MotoFMPlayerService.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, event))
    }
}
