/*
 * Drives PlayerFocusManager with a player that logs its play and pause calls, then feeds focus
 * changes straight into the listener the manager registered with AudioManager. The log and the
 * abandoned request show which changes pause, resume or end playback.
 */
package com.motorola.fmplayer.player

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A recording's playback and the audio focus: paused while another app has it, resumed after a short loss. */
@RunWith(RobolectricTestRunner::class)
class PlayerFocusManagerTest {

    /**
     * Holds the order of play and pause calls, compared as a whole at the end.
     */
    private val calls = mutableListOf<String>()
    private val player = object : PlayerAdapter {
        // It starts true so the first transient loss has a playback to pause.
        var playing = true
        override fun init(mediaUri: String?, audioDeviceInfo: AudioDeviceInfo?) {}
        override fun release() {}
        override fun isPlaying() = playing
        override fun play() { calls += "play"; playing = true }
        override fun pause() { calls += "pause"; playing = false }
        override fun seekTo(position: Int) {}
        override fun routeTo(audioDeviceInfo: AudioDeviceInfo?) {}
    }

    @Test
    fun aShortLossPausesAndResumesAndALongOneEndsIt() {
        val app = RuntimeEnvironment.getApplication()
        val focus = PlayerFocusManager(app)
        assertTrue(focus.requestFocus(player))
        val audioManager = shadowOf(app.getSystemService(AudioManager::class.java))
        // The listener comes from the last request the shadow AudioManager recorded, the one
        // requestFocus made.
        val listener = audioManager.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Traced: the transient loss pauses, the gain resumes with play, and the full loss pauses
        // again and gives up focus, so the final gain adds nothing to the log.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("pause", "play", "pause"), calls)
        // The request given up is the same one that was made.
        assertEquals(audioManager.lastAbandonedAudioFocusRequest, audioManager.lastAudioFocusRequest.audioFocusRequest)
    }
}
