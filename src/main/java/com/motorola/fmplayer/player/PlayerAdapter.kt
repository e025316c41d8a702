package com.motorola.fmplayer.player

import android.media.AudioDeviceInfo

/**
 * PlayerAdapter provide the interface for controlling the media playback and get the player's
 * status. The current UI component should be expected to implement PlaybackInfoListener for
 * ui synchronization.
 */
interface PlayerAdapter {
    /**
     * In PlayerHolder this prepares the media and starts playback before returning.
     */
    fun init(mediaUri: String?, audioDeviceInfo: AudioDeviceInfo?)

    fun release()

    fun isPlaying(): Boolean

    fun play()

    fun pause()

    fun seekTo(position: Int)

    fun routeTo(audioDeviceInfo: AudioDeviceInfo?)
}
