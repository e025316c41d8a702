/*
 * Exception whose message names a station missing from the favorites.
 */
package com.motorola.fmplayer.preset

class NoFrequencyMatchForNameException(stationName: String) : Exception("Could not find favorite station with name $stationName")
