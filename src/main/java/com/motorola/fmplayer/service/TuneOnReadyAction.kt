/*
 * Carries a frequency and an optional station name; as a data class, it has value equality.
 */
package com.motorola.fmplayer.service

internal data class TuneOnReadyAction(val frequency: Int, val stationName: String?) : OnReadyAction()
