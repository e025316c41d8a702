/*
 * Receives the new AudioState after each actual change of state.
 */
package com.motorola.fmplayer.audiorouting

interface AudioStateEmitter {
    fun broadcastAudioStateChanged(audioState: AudioState)
}
