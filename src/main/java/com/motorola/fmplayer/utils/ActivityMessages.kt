/*
 * Gathers integer message codes and one string key in a single object; every code is a distinct
 * compile-time constant, so callers can switch on them.
 */
package com.motorola.fmplayer.utils

object ActivityMessages {
    /**
     * This is declared before FM_POWER_ON (0), so the order here does not follow the numbers.
     */
    const val FM_AUDIO_FOCUS_CHANGED = 1
    const val FM_POWER_ON = 0
    const val FM_STOP_FMRADIO = 2
    const val FM_QUIT = 3
    const val FM_OPEN_FAILED = 4
    const val FM_TUNE_SUCCEED = 5
    const val FM_SEEK_SUCCEED = 6
    const val FM_SEEK_FAILED = 7
    const val FM_SEEK_SUCCEED_AND_REACHLIMIT = 8
    const val FM_HW_ERROR_UNKNOWN = 9
    const val FM_HW_ERROR_FRQ = 10
    const val FM_SEEK_NEXT = 11
    /**
     * No constant takes 12; the numbering skips from 11 to 13.
     */
    const val FM_SCAN_SUCCEED = 13
    const val FM_SCANNING = 14
    const val FM_SCAN_FAILED = 15
    const val FM_BAND_CHANGED = 16
    const val FM_SEEK_INDICATOR_ON = 17
    const val FM_SEEK_INDICATOR_OFF = 18
    const val FM_HW_ALREADY_ON = 19
    const val FM_ABORT_SCAN = 20
    const val FM_AUDIO_MODE = 21
    const val FM_START_SCAN = 22
    const val UPDATE_UI_FRAGMENTS = 23
    const val UPDATE_UI_FRAGMENT_ALL_STATIONS = 24
    const val UPDATE_UI_FRAGMENTS_NOW_PLAYING = 25
    const val FM_RECORDING_STARTED = 26
    const val FM_RECORDING_STOPPED = 27
    const val FM_CLEAR_FRAGMENT = 28
    const val FM_BT_PLUGGED = 29
    const val UPDATE_CURRENT_PRESET_LIST = 30
    const val FM_TUNE_BY_FREQ_CMD_FAIL = 31
    const val FM_TUNE_BY_NAME_CMD_FAIL = 32
    const val FM_PLAY_FAV_CMD_FAIL = 33

    /**
     * A string key rather than a numbered code, kept apart from the codes above.
     */
    const val EXTRA_STATION_NAME = "station_name"
}
