package com.motorola.fmplayer.fragment

/**
 * Radio state and operations that fragments request from their host.
 */
interface FMDelegate {
    /**
     * Get Seek Flag
     */
    val isScanning: Boolean

    /**
     * Get Recording Flag
     *
     */
    val isRecording: Boolean

    /**
     * Get Recording Start Time Stamp
     *
     */
    val recordingStartTime: Long

    /**
     * Get FM Band
     *
     */
    val band: Int

    /**
     * Get Audio Mode
     *
     */
    val audioMode: Int

    fun tune(frequency: Int): Boolean

    fun seek(forward: Boolean): Boolean
}
