package com.motorola.fmplayer.assistantactions

import com.motorola.fmplayer.checkin.CheckinMethods

/** Clears the check-in values reported so far (the app has started Koin; the session reads the presets). */
fun startKoinAndClearCheckin() {
    checkinCounts()
}

/** The check-in values reported since the last call, "key=value;…", without the session length. */
fun checkinCounts(): String = CheckinMethods.endSession(0).drop(1).joinToString(";") { "${it.key}=${it.value}" }
