/*
 * A contract for reading and changing saved stations, with favorites tied to a preset by its id.
 */
package com.motorola.fmplayer.stations

import androidx.lifecycle.LiveData
import com.motorola.fmplayer.preset.Preset

interface RadioStationInteractor {
    fun hasStations(): Boolean
    fun getStations(): List<RadioStation>
    fun getStationsStream(): LiveData<List<RadioStation>>
    fun findStation(frequency: Int): RadioStation?
    fun addStation(radioStation: RadioStation): RadioStation
    fun addStationsFromPreset(preset: Preset)
    fun deleteStations(radioStations: Collection<RadioStation>)
    fun updateStationLastListenedTime(frequency: Int, timestamp: Long)
    /**
     * The presetId chooses which preset records the favorite.
     */
    fun favoriteStation(radioStation: RadioStation, presetId: Long)
    fun unfavoriteStation(radioStation: RadioStation, presetId: Long)
    fun resetStations()
    fun clear()
}
