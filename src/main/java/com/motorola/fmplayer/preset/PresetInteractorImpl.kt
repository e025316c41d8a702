/*
 * Turns preset and station rows from the two DAOs into Preset and PresetStation models, and keeps
 * the id of the active preset in CurrentPresetStore. Streams and blocking getters both look up
 * each preset's stations with a separate station query. Preset id 0 works as the default: a null
 * stored id is read as 0, removePreset refuses 0, and removing the active preset moves its
 * stations onto 0 and selects 0. Writes call the DAOs one after another, outside any transaction.
 */
package com.motorola.fmplayer.preset

import androidx.lifecycle.LiveData
import com.motorola.fmplayer.FMDatabase
import com.motorola.fmplayer.preset.database.CurrentPresetStore
import com.motorola.fmplayer.preset.database.PresetDao
import com.motorola.fmplayer.preset.database.PresetEntity
import com.motorola.fmplayer.preset.database.PresetStationDao
import com.motorola.fmplayer.preset.database.PresetStationEntity
import com.motorola.fmplayer.utils.map
import com.motorola.fmplayer.utils.switchMap
import com.motorola.fmplayer.utils.containsNoAccent

class PresetInteractorImpl(
    private val presetDao: PresetDao,
    private val presetStationDao: PresetStationDao,
    private val currentPresetStore: CurrentPresetStore
) : PresetInteractor {

    override fun getCurrentPresetStream(): LiveData<Preset> =
         currentPresetStore.getCurrentPresetStream()
             .map {
                 // A null stored id is read as preset 0; when no row matches, a placeholder Preset
                 // with the emitted id, an empty name and createdAt 0 is emitted instead of
                 // nothing.
                 presetDao.findById(it ?: 0)
                     ?.let { presetEntity -> Preset(presetEntity.id, presetEntity.name, presetEntity.createdAt) }
                     ?: Preset(it, "", 0)
             }

    override fun getPresetsStream(): LiveData<List<Preset>> =
        presetDao.getAllStream()
            .map {
                // A null emission becomes an empty list; otherwise each preset runs its own
                // station query, so 4 presets cost 4 extra queries per emission.
                it?.map { presetEntity ->
                    presetEntity.id!!.let { id ->
                        Preset(id, presetEntity.name, presetEntity.createdAt).apply {
                            stations = presetStationDao.findAllByPresetId(id)
                            .map { presetStationEntity ->
                                    PresetStation(
                                        presetStationEntity.frequency,
                                        presetStationEntity.name
                                    )
                                }
                                .toMutableList()
                        }
                    } } ?: emptyList()
            }

    /**
     * Blocking form of getPresetsStream, with the same station lookup for each preset.
     */
    override fun getPresets(): List<Preset> =
        presetDao.getAll().map {
            it.id!!.let { id ->
                Preset(id, it.name, it.createdAt).apply {
                    stations = presetStationDao.findAllByPresetId(id)
                        .map { presetStationEntity ->
                            PresetStation(
                                presetStationEntity.frequency,
                                presetStationEntity.name
                            )
                        }
                        .toMutableList()
                }
            }
        }

    override fun setCurrentPreset(presetId: Long) {
        // The id is stored only when a preset row with it exists; an unknown id leaves the current
        // selection as it was.
        presetDao.findById(presetId)?.let { currentPresetStore.setCurrentPreset(presetId) }
    }

    // Falls back to the default preset when the stored one no longer exists
    override fun getCurrentPreset(): Preset =
        (presetDao.findById(currentPresetStore.getCurrentPreset())
            ?: FMDatabase.DEFAULT_PRESET)
                .let {
                    // The lookup by id repeats for the stations, so the fallback preset gets its
                    // own stations loaded.
                    Preset(it.id!!, it.name, it.createdAt).apply {
                        stations = presetStationDao.findAllByPresetId(it.id!!)
                            .map { stationEntity -> PresetStation(stationEntity.frequency, stationEntity.name) }
                            .toMutableList()
                    }
                }

    /**
     * switchMap drops the station stream of the previous preset each time the current id changes,
     * so only the newest preset's stations are emitted.
     */
    override fun getCurrentPresetStationsStream() =
        currentPresetStore.getCurrentPresetStream()
            .switchMap { presetStationDao.findAllByPresetIdStream(it ?: 0) }
            .map {
                it?.map { presetStationEntity ->
                    PresetStation(
                        presetStationEntity.frequency,
                        presetStationEntity.name
                    )
                } ?: emptyList()
            }

    /**
     * Changes the given preset in place, reloading its stations from the database, then makes it
     * current; the same object is returned.
     */
    override fun loadPreset(preset: Preset): Preset {
        preset.apply {
            stations = presetStationDao.findAllByPresetId(id!!)
                .map { PresetStation(frequency = it.frequency, name = it.name) }
                .toMutableList()
        }.also { currentPresetStore.setCurrentPreset(it.id!!) }
        return preset
    }

    override fun savePreset(preset: Preset): Preset {

        // save returns the generated id, and a null result stops the method before any station row
        // is written.
        val presetId = presetDao.save(
            PresetEntity(
                name = preset.name,
                createdAt = preset.createdAt
            )
        ) ?: throw IllegalStateException("Could not save preset")
        preset.id = presetId
        // Each station is written under the new id, so the id has to be assigned to the preset
        // first.
        val presetStationEntities =
            preset
                .stations
                .map { PresetStationEntity(it.frequency, it.name, preset.id!!, 1) }

        presetStationDao.saveAll(presetStationEntities)

        return preset
    }

    override fun removePreset(presetId: Long): Int {

        // Preset 0 is the default and cannot be removed; 0 deleted rows is reported.
        if (presetId == 0L) {
            return 0
        }

        val currentPresetId = currentPresetStore.getCurrentPreset()

        // For the active preset, preset 0's stations are cleared first, so that the stations moved
        // onto 0 next do not mix with old ones; the store then points at 0 before the row is
        // deleted.
        if (currentPresetId == presetId) {
            presetStationDao.deleteAllByPresetId(0L)
            presetStationDao.updateStationsPresetByPresetId(
                currentPresetId,
                0L
            )
            currentPresetStore.setCurrentPreset(0L)
        }

        // Returns the count from presetDao.delete, so 0 means no preset had that id.
        return presetDao.delete(presetId)
    }

    override fun removeStation(frequency: Int, presetId: Long) =
        presetStationDao.deleteByFrequencyAndPresetId(frequency, presetId)

    /**
     * The DAO result is discarded and the input station is returned unchanged.
     */
    override fun addStation(presetStation: PresetStation, presetId: Long) =
        presetStationDao.save(
            PresetStationEntity(
                presetStation.frequency,
                presetStation.name,
                presetId,
                1
            )
        ).let { presetStation }

    override fun getLastId() = presetDao.getCurrentId()

    /**
     * Clears preset 0's stations and selects it; the other presets are left alone.
     */
    override fun resetAndLoadDefaultPreset() {
        presetStationDao.deleteAllByPresetId(0L)
        currentPresetStore.setCurrentPreset(0L)
    }

    override fun getValidName(suggestedName: String): String {
        var numberSuffix = 1
        var name = suggestedName
        while (presetDao.countByName(name) > 0) {
            // The suffix always goes on the original name: with "Rock" and "Rock(1)" taken, this
            // tries "Rock(1)" and then returns "Rock(2)".
            name = "$suggestedName($numberSuffix)"
            numberSuffix++
        }
        return name
    }

    override fun incrementTuneCount(frequency: Int) {

        // This read-then-write is not atomic
        val presetId = currentPresetStore.getCurrentPreset()
        // A frequency with no row in the current preset is skipped without error.
        presetStationDao.findByFrequencyAndPresetId(frequency, presetId)
            ?.let {
                presetStationDao.setStationCount(
                    frequency,
                    it.tuneCount + 1,
                    presetId
                )
            }
    }

    /**
     * Returns null when the DAO finds no station for the current preset.
     */
    override fun getFavoriteStation(): PresetStation? =
        presetStationDao.getMostTunedStation(currentPresetStore.getCurrentPreset())
            ?.let { PresetStation(it.frequency, it.name) }

    override fun findStationWithName(stationName: String): PresetStation {
        val currentPreset = getCurrentPreset()
        if (currentPreset.stations.isEmpty()) throw NoFavoritesForTuneException()
        val candidates = currentPreset.stations
        // A case-insensitive substring match is tried over the whole list first; the
        // accent-insensitive match is used only if none is found, and the first station in list
        // order wins.
        val stationWithName =
            candidates.firstOrNull { it.name?.contains(stationName, ignoreCase = true) == true }
                ?: candidates.firstOrNull { it.name?.containsNoAccent(stationName) == true }

        return stationWithName ?: throw NoFrequencyMatchForNameException(
            stationName
        )
    }
}
