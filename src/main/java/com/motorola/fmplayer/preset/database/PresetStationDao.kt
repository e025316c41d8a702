/*
 * Room queries over preset_stations, the stations kept under each preset and keyed by frequency
 * plus preset id. Callers read, stream, save, delete, reassign and count the stations of a preset
 * and track how often each was tuned.
 */
package com.motorola.fmplayer.preset.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PresetStationDao {
    @Query("SELECT * FROM preset_stations")
    fun getAll(): List<PresetStationEntity>

    /**
     * Counts stations across all presets, not just one.
     */
    @get:Query("SELECT COUNT(*) FROM preset_stations")
    val count: Int

    @Query("SELECT * FROM preset_stations WHERE preset_id = :presetId")
    fun findAllByPresetId(presetId: Long): List<PresetStationEntity>

    @Query("SELECT * FROM preset_stations WHERE preset_id = :presetId")
    fun findAllByPresetIdStream(presetId: Long): LiveData<List<PresetStationEntity>>

    /**
     * Returns null when the preset has no station at that frequency.
     */
    @Query("SELECT * FROM preset_stations WHERE frequency = :frequency AND preset_id = :presetId")
    fun findByFrequencyAndPresetId(frequency: Int, presetId: Long): PresetStationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(radioStation: PresetStationEntity): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAll(radioStations: List<PresetStationEntity>): Array<Long>

    @Query("DELETE FROM preset_stations WHERE preset_id = :presetId")
    fun deleteAllByPresetId(presetId: Long): Int

    @Query("DELETE FROM preset_stations WHERE frequency = :frequency AND preset_id = :presetId")
    fun deleteByFrequencyAndPresetId(frequency: Int, presetId: Long): Int

    /**
     * Moves every station of presetId to newPresetId in one statement.
     */
    @Query("UPDATE preset_stations SET preset_id = :newPresetId WHERE preset_id = :presetId")
    fun updateStationsPresetByPresetId(presetId: Long, newPresetId: Long)

    /**
     * Returns the number of rows updated, so 0 means no station matched.
     */
    @Query("UPDATE preset_stations SET tune_count = :count WHERE frequency = :frequency AND preset_id = :presetId")
    fun setStationCount(frequency: Int, count: Int, presetId: Long): Int

    /**
     * Returns null for a preset with no stations; ties on tune_count have no defined order.
     */
    @Query("SELECT * FROM preset_stations WHERE preset_id = :presetId ORDER BY tune_count DESC LIMIT 1")
    fun getMostTunedStation(presetId: Long): PresetStationEntity?
}
