package com.motorola.fmplayer.player

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Audio focus for playing a recording: the player asks for it before it starts and gives it up
 * when it stops. While it is held, another app taking the focus pauses the player, and the focus
 * coming back after a short loss resumes it.
 */
@TargetApi(Build.VERSION_CODES.O)
class PlayerFocusManager(context: Context) : AudioManager.OnAudioFocusChangeListener {

    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        .setOnAudioFocusChangeListener(this)
        .build()
    private var player: PlayerAdapter? = null
    private var pausedByLoss = false

    /** True when [player] may play now. */
    fun requestFocus(player: PlayerAdapter): Boolean {
        this.player = player
        pausedByLoss = false
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonFocus() {
        audioManager.abandonAudioFocusRequest(request)
        player = null
        pausedByLoss = false
    }

    override fun onAudioFocusChange(focusChange: Int) {
        val player = player ?: return
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                player.pause()
                abandonFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (player.isPlaying()) {
                    player.pause()
                    pausedByLoss = true
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByLoss) player.play()
                pausedByLoss = false
            }
        }
    }
}
