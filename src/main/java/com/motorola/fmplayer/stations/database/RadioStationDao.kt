package com.motorola.fmplayer.stations.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * This Data Access Object is responsible for database access related with radio stations
 */
@Dao
interface RadioStationDao {

    /**
     * Finds a radio station by frequency
     */
    @Query(value = "SELECT * FROM stations WHERE frequency = :frequency")
    fun findByFrequency(frequency: Int): RadioStationEntity?

    /**
     * Finds a radio station by id
     */
    @Query(value = "SELECT * FROM stations WHERE id = :id")
    fun findById(id: Long): RadioStationEntity?

    /**
     * Get all radio stations
     */
    @Query(value = "SELECT * FROM stations")
    fun getAll(): List<RadioStationEntity>

    /**
     * Get all radio stations in a LiveData stream
     */
    @Query(value = "SELECT * FROM stations")
    fun getAllStream(): LiveData<List<RadioStationEntity>>

    /**
     * Get the total number of radio stations saved on the database
     */
    @Query(value = "SELECT COUNT(*) FROM stations")
    fun count(): Int

    /**
     * Save a radio station
     */
    @Insert
    fun save(radioStation: RadioStationEntity): Long?

    /**
     * Save a list of radio stations
     *
     * Stations that conflict with existing ones are skipped
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun saveAll(radioStations: List<RadioStationEntity>): Array<Long>


    /**
     * Deletes the desired radio stations
     */
    @Delete
    fun delete(radioStations: Collection<RadioStationEntity>): Int

    /**
     * Deletes the desired radio station
     */
    @Query(value = "DELETE FROM stations WHERE id = :radioStationId")
    fun delete(radioStationId: Long): Int

    /**
     * Deletes all radio stations at once
     */
    @Query(value = "DELETE FROM stations")
    fun deleteAll(): Int

    /**
     * Updates the listened time for the given radio station
     */
    @Query(value = "UPDATE stations SET last_tune_timestamp = :timestamp  WHERE frequency = :frequency")
    fun updateListenedTimeByFrequency(frequency: Int, timestamp: Long)
}
