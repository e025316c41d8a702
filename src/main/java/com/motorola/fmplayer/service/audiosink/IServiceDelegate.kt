package com.motorola.fmplayer.service.audiosink

/**
 * What the audio sink asks of the radio service below it: the output the tuner's audio is forced
 * to (an AudioDeviceType force constant), and the tuner's preparation around each capture.
 */
interface IServiceDelegate {
    fun setForceUse(targetAudioDevice: Int)
    fun recordingAudioOnPrepare()
    fun recordingAudioOffPrepare()
}
