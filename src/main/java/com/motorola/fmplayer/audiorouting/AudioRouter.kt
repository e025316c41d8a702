package com.motorola.fmplayer.audiorouting

/**
 * Simple interface to tell the AudioRouting system to route audio to [AudioDeviceType].
 */
interface AudioRouter {

    /**
     * Tell the audio routing system to move the current audio to the specified device.
     * @param audioDeviceType Device to move the current playing audio to.
     * @return True if audio routing was "successful".
     */
    fun routeTo(audioDeviceType: AudioDeviceType): Boolean
}
