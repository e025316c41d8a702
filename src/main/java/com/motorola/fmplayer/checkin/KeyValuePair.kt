package com.motorola.fmplayer.checkin

/** One named value of a check-in event. */
data class KeyValuePair(val key: String, val value: String)
