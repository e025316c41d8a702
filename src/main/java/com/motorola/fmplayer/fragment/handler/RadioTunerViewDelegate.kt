/*
 * Declares the callbacks for radio events a tuner view reacts to: power, tuning, seeking,
 * stopping, recording, audio mode and band.
 */
package com.motorola.fmplayer.fragment.handler

import android.net.Uri

interface RadioTunerViewDelegate {
    fun radioOn()
    fun tuneSucceeded(frequency: Int)
    fun tuneFailed(frequency: Int)
    fun seekSucceeded(frequency: Int)
    fun radioStopped()
    fun updateUI()
    fun recordingStarted(success: Boolean)
    fun recordingStopped(success: Boolean, uri: Uri?)
    fun audioModeChanged(isStereo: Boolean)
    fun fmBandChanged(band: Int)
}
