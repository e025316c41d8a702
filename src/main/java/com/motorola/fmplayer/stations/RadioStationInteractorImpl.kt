/*
 * Merges stored station rows from RadioStationDao with the current preset from PresetInteractor
 * into RadioStation objects. A station counts as a favorite, and takes its nickname from the
 * preset entry, when a preset station shares its frequency. Reads come back sorted by frequency,
 * once as a list and once as a LiveData stream. Writes go to the station table and, for deletes
 * and favorites, to preset records as well. resetStations restores the default preset and then
 * empties the station table.
 */
package com.motorola.fmplayer.stations

import androidx.lifecycle.LiveData
import com.motorola.fmplayer.preset.Preset
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.stations.database.RadioStationDao
import com.motorola.fmplayer.stations.database.RadioStationEntity
import com.motorola.fmplayer.utils.zipLiveData

class RadioStationInteractorImpl(
    private val radioStationDao: RadioStationDao,
    private val presetInteractor: PresetInteractor
) : RadioStationInteractor {

    override fun hasStations(): Boolean = radioStationDao.count() > 0

    override fun getStations(): List<RadioStation> {
        val allStations = radioStationDao.getAll()
        // Grouping by frequency lets each row find its preset entry; if the preset holds two
        // entries at one frequency, only the first one is used.
        val presetStations = presetInteractor.getCurrentPreset()
            .stations
            .groupBy { presetStation -> presetStation.frequency }
        return allStations
            .map {
                var isFavorite = false
                var nickname: String? = null
                // For example, a row at 98100 matching a preset entry named "Jazz" becomes
                // favorite with nickname "Jazz"; with no match it stays non-favorite with a null
                // nickname.
                val presetStation = presetStations[it.frequency]?.getOrNull(0)

                if (presetStation != null) {
                    isFavorite = true
                    nickname = presetStation.name
                }

                // stationName is not passed, so it stays null here, and ps and rt are never set.
                RadioStation(it.id, it.frequency, it.lastTuneTimestamp, isFavorite, nickname)
            }.sortedBy { station -> station.frequency }
    }

    override fun getStationsStream(): LiveData<List<RadioStation>> {
        return zipLiveData(
            radioStationDao.getAllStream(),
            presetInteractor.getCurrentPresetStationsStream()
        ) { stations, currentPresetStations ->
            val presetStations = currentPresetStations
                ?.groupBy { presetStation -> presetStation.frequency }
            // A null station list from the stream yields an empty list rather than null.
            stations
                ?.map {
                    var isFavorite = false
                    var nickname: String? = null
                    // A null preset list makes every station non-favorite.
                    val presetStation = presetStations?.get(it.frequency)?.getOrNull(0)

                    if (presetStation != null) {
                        isFavorite = true
                        nickname = presetStation.name
                    }

                    RadioStation(
                        it.id,
                        it.frequency,
                        it.lastTuneTimestamp,
                        isFavorite,
                        nickname
                    )
                }?.sortedBy { station -> station.frequency }
                ?: arrayListOf()
        }
    }

    override fun findStation(frequency: Int): RadioStation? {
        // A station with no stored row returns null, even if the current preset lists its
        // frequency.
        val radioStationEntity = radioStationDao.findByFrequency(frequency)
            ?: return null

        val currentPresetStation = presetInteractor.getCurrentPreset()
            .stations
            .firstOrNull { station -> station.frequency == frequency }

        return RadioStation(
            radioStationEntity.id,
            radioStationEntity.frequency,
            radioStationEntity.lastTuneTimestamp,
            currentPresetStation != null,
            currentPresetStation?.name
        )
    }

    override fun addStation(radioStation: RadioStation): RadioStation {
        // The passed object is changed in place with the id returned by save, and that same
        // instance is returned.
        val newId = radioStationDao.save(
            RadioStationEntity(
                frequency = radioStation.frequency,
                lastTuneTimestamp = radioStation.lastTuneTimestamp
            )
        )
        radioStation.id = newId

        return radioStation
    }

    override fun addStationsFromPreset(preset: Preset) {
        val newStations = preset.stations.map {
            // Only the frequency is set, so id and lastTuneTimestamp take RadioStationEntity's
            // defaults.
            RadioStationEntity(
                frequency = it.frequency
            )
        }

        radioStationDao.saveAll(
            newStations
        )
    }

    /**
     * Also deletes related presets favorites records
     */
    override fun deleteStations(radioStations: Collection<RadioStation>) {
        radioStationDao.delete(
            radioStations.map {
                RadioStationEntity(it.id, it.frequency, it.lastTuneTimestamp)
            }
        )

        val currentPreset = presetInteractor.getCurrentPreset()
        // The current preset must have an id; a null id throws NullPointerException after the
        // station rows are already deleted.
        val currentPresetId: Long = currentPreset.id!!

        // Only entries in the current preset are removed; other presets keep their records for
        // these frequencies.
        radioStations.forEach { station ->
            presetInteractor.removeStation(station.frequency, currentPresetId)
        }
    }

    override fun updateStationLastListenedTime(frequency: Int, timestamp: Long) {
        radioStationDao.updateListenedTimeByFrequency(frequency, timestamp)
    }

    override fun favoriteStation(radioStation: RadioStation, presetId: Long) {
        // Saves a row only when the frequency is not already stored, so favoriting twice adds no
        // second station row.
        val radioStationExists = radioStationDao.findByFrequency(radioStation.frequency
        ) != null

        if (radioStationExists.not()) {
            radioStationDao.save(
                RadioStationEntity(
                    frequency = radioStation.frequency,
                    lastTuneTimestamp = radioStation.lastTuneTimestamp
                )
            )
        }

        // The station's nickname becomes the preset entry's name, and it may be null.
        presetInteractor.addStation(
            PresetStation(
                radioStation.frequency,
                radioStation.nickname
            ), presetId
        )
    }

    /**
     * Delete station from the given preset
     */
    override fun unfavoriteStation(radioStation: RadioStation, presetId: Long) {
        // Only the preset entry is removed; the station row remains.
        presetInteractor.removeStation(radioStation.frequency, presetId)
    }

    override fun resetStations() {
        // The preset is reset before the station rows are deleted.
        presetInteractor.resetAndLoadDefaultPreset()
        clear()
    }

    override fun clear() {
        // Removes every station row without touching any preset records.
        radioStationDao.deleteAll()
    }
}
