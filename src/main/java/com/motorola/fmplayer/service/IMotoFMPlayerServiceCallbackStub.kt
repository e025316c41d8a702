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

    override fun onCommandComplete(command: Int, success: Boolean, value: Int) {
        send(command, success, Bundle().apply {
            putInt(KEY_VALUE, value)
            if (command == 12) putInt(KEY_AUDIO_MODE, value)
        })
    }

    override fun onCommandCompleteMultiData(command: Int, success: Boolean, data: Bundle) {
        send(command, success, Bundle(data))
    }

    private fun send(command: Int, success: Boolean, data: Bundle) {
        val what = messageFor(command, success) ?: return
        data.putBoolean(KEY_SUCCESS, success)
        handler.sendMessage(handler.obtainMessage(what).apply { this.data = data })
    }

    private fun messageFor(command: Int, success: Boolean): Int? = when (command) {
        0 -> if (success) ActivityMessages.FM_POWER_ON else ActivityMessages.FM_OPEN_FAILED // POWERON_COMPLETE
        1 -> if (success) ActivityMessages.FM_SEEK_SUCCEED else ActivityMessages.FM_SEEK_FAILED // SEEK_COMPLETE
        2 -> ActivityMessages.FM_SEEK_SUCCEED_AND_REACHLIMIT // SEEK_REACHED_LIMIT
        3 -> ActivityMessages.FM_SCANNING // SCANNING
        4 -> if (success) ActivityMessages.FM_SCAN_SUCCEED else ActivityMessages.FM_SCAN_FAILED // SCAN_COMPLETE
        5 -> ActivityMessages.FM_TUNE_SUCCEED // TUNE_COMPLETE, either result
        6 -> ActivityMessages.FM_TUNE_BY_FREQ_CMD_FAIL // TUNE_BY_FREQUENCY_CMD_FAIL
        7 -> ActivityMessages.FM_TUNE_BY_NAME_CMD_FAIL // TUNE_BY_NAME_CMD_FAIL
        8 -> ActivityMessages.FM_STOP_FMRADIO // STOP
        9 -> ActivityMessages.FM_QUIT // QUIT
        10 -> if (success) ActivityMessages.FM_ABORT_SCAN else null // ABORT_COMPLETE: the scan stopped
        11 -> ActivityMessages.FM_BAND_CHANGED // BAND_CHANGED
        12 -> ActivityMessages.FM_AUDIO_MODE // AUDIO_MODE_CHANGED
        14 -> ActivityMessages.FM_HW_ALREADY_ON // HW_ALREADY_ON
        15 -> ActivityMessages.FM_ABORT_SCAN // ABORT_SCAN
        16 -> ActivityMessages.FM_AUDIO_FOCUS_CHANGED // AUDIO_FOCUS_CHANGED
        17 -> ActivityMessages.FM_RECORDING_STARTED // RECORDING_STARTED
        18 -> ActivityMessages.FM_RECORDING_STOPPED // RECORDING_STOPPED
        19 -> ActivityMessages.FM_BT_PLUGGED // BT_AVAILABLE
        20 -> ActivityMessages.FM_PLAY_FAV_CMD_FAIL // PLAY_FAV_CMD_FAIL
        else -> null // 13 SETMUTE_COMPLETE
    }

    companion object {
        private const val KEY_VALUE = "FMPS_VALUE"
        private const val KEY_SUCCESS = "FMPS_SUCCESS"
        private const val KEY_AUDIO_MODE = "FMPS_AUDIO_MODE"
    }
}
