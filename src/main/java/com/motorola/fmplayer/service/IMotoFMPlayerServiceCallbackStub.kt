/*
 * Turns each completion the service reports into at most one Handler message. Both callbacks build
 * a new Bundle, then send looks up the screen's code through messageFor and, only if there is one,
 * adds the result flag and posts the message. Because the Bundle is always new, the handler owns
 * what it receives, and the service's own data is never changed.
 */
package com.motorola.fmplayer.service

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.motorola.fmplayer.IMotoFMPlayerServiceCallback
import com.motorola.fmplayer.utils.ActivityMessages

/**
 * The main screen's end of the service callback: each service code (MotoFMPlayerService.FMPS_*)
 * becomes a message on [handler], under the screen's code (ActivityMessages), with the value under
 * "FMPS_VALUE" (and "FMPS_AUDIO_MODE" for a mode change) and the result under "FMPS_SUCCESS". A
 * code the screen has no use for sends nothing.
 */
class IMotoFMPlayerServiceCallbackStub(
    private val handler: Handler,
    @Suppress("UNUSED_PARAMETER") context: Context
) : IMotoFMPlayerServiceCallback.Stub() {

    /**
     * For FMPS_AUDIO_MODE_CHANGED the same number goes under both keys; e.g. value 1 arrives as
     * FMPS_VALUE=1 and FMPS_AUDIO_MODE=1, and every other code carries only FMPS_VALUE.
     */
    override fun onCommandComplete(command: Int, success: Boolean, value: Int) {
        send(command, success, Bundle().apply {
            putInt(KEY_VALUE, value)
            if (command == MotoFMPlayerService.FMPS_AUDIO_MODE_CHANGED) putInt(KEY_AUDIO_MODE, value)
        })
    }

    /**
     * The copy keeps the flag that send adds out of the Bundle the caller passed in.
     */
    override fun onCommandCompleteMultiData(command: Int, success: Boolean, data: Bundle) {
        send(command, success, Bundle(data))
    }

    private fun send(command: Int, success: Boolean, data: Bundle) {
        // A null code returns here, before the flag is added or a message is taken from the
        // handler's pool.
        val what = messageFor(command, success) ?: return
        // Added after the lookup, so it replaces any FMPS_SUCCESS already present in a multi-data
        // bundle.
        data.putBoolean(KEY_SUCCESS, success)
        handler.sendMessage(handler.obtainMessage(what).apply { this.data = data })
    }

    /**
     * Success chooses the message only for power-on, seek, scan and abort-complete, where a failed
     * abort sends nothing. Every other code, tune-complete included, maps the same either way, and
     * the result reaches the screen only through FMPS_SUCCESS.
     */
    private fun messageFor(command: Int, success: Boolean): Int? = when (command) {
        MotoFMPlayerService.FMPS_POWERON_COMPLETE -> if (success) ActivityMessages.FM_POWER_ON else ActivityMessages.FM_OPEN_FAILED
        MotoFMPlayerService.FMPS_SEEK_COMPLETE -> if (success) ActivityMessages.FM_SEEK_SUCCEED else ActivityMessages.FM_SEEK_FAILED
        MotoFMPlayerService.FMPS_SEEK_REACHED_LIMIT -> ActivityMessages.FM_SEEK_SUCCEED_AND_REACHLIMIT
        MotoFMPlayerService.FMPS_SCANNING -> ActivityMessages.FM_SCANNING
        MotoFMPlayerService.FMPS_SCAN_COMPLETE -> if (success) ActivityMessages.FM_SCAN_SUCCEED else ActivityMessages.FM_SCAN_FAILED
        MotoFMPlayerService.FMPS_TUNE_COMPLETE -> ActivityMessages.FM_TUNE_SUCCEED // either result
        MotoFMPlayerService.FMPS_TUNE_BY_FREQUENCY_CMD_FAIL -> ActivityMessages.FM_TUNE_BY_FREQ_CMD_FAIL
        MotoFMPlayerService.FMPS_TUNE_BY_NAME_CMD_FAIL -> ActivityMessages.FM_TUNE_BY_NAME_CMD_FAIL
        MotoFMPlayerService.FMPS_STOP -> ActivityMessages.FM_STOP_FMRADIO
        MotoFMPlayerService.FMPS_QUIT -> ActivityMessages.FM_QUIT
        MotoFMPlayerService.FMPS_ABORT_COMPLETE -> if (success) ActivityMessages.FM_ABORT_SCAN else null // the scan stopped
        MotoFMPlayerService.FMPS_BAND_CHANGED -> ActivityMessages.FM_BAND_CHANGED
        MotoFMPlayerService.FMPS_AUDIO_MODE_CHANGED -> ActivityMessages.FM_AUDIO_MODE
        MotoFMPlayerService.FMPS_HW_ALREADY_ON -> ActivityMessages.FM_HW_ALREADY_ON
        MotoFMPlayerService.FMPS_ABORT_SCAN -> ActivityMessages.FM_ABORT_SCAN
        MotoFMPlayerService.FMPS_AUDIO_FOCUS_CHANGED -> ActivityMessages.FM_AUDIO_FOCUS_CHANGED
        MotoFMPlayerService.FMPS_RECORDING_STARTED -> ActivityMessages.FM_RECORDING_STARTED
        MotoFMPlayerService.FMPS_RECORDING_STOPPED -> ActivityMessages.FM_RECORDING_STOPPED
        MotoFMPlayerService.FMPS_BT_AVAILABLE -> ActivityMessages.FM_BT_PLUGGED
        MotoFMPlayerService.FMPS_PLAY_FAV_CMD_FAIL -> ActivityMessages.FM_PLAY_FAV_CMD_FAIL
        else -> null // FMPS_SETMUTE_COMPLETE
    }

    companion object {
        private const val KEY_VALUE = "FMPS_VALUE"
        private const val KEY_SUCCESS = "FMPS_SUCCESS"
        private const val KEY_AUDIO_MODE = "FMPS_AUDIO_MODE"
    }
}
