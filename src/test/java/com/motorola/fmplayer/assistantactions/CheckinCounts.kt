package com.motorola.fmplayer.assistantactions

import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.databaseModule
import org.koin.android.ext.android.startKoin
import org.koin.log.EmptyLogger
import org.robolectric.RuntimeEnvironment

/** Starts Koin as the app does (the check-in session reads the presets); stopKoin in @After. */
fun startKoinAndClearCheckin() {
    startKoin(RuntimeEnvironment.getApplication(), listOf(databaseModule), logger = EmptyLogger())
    checkinCounts()
}

/** The check-in values reported since the last call, "key=value;…", without the session length. */
fun checkinCounts(): String = CheckinMethods.endSession(0).drop(1).joinToString(";") { "${it.key}=${it.value}" }
