package com.motorola.fmplayer

/** The sleep timer screen in the light theme (the manifest sets it). */
class FMSleepTimerActivityDefault : FMSleepTimerActivity()
