package com.motorola.fmplayer

/** The sleep timer screen in the dark theme (the manifest sets it). */
class FMSleepTimerActivityDark : FMSleepTimerActivity()
