/*
 * Room queries over the presets table, used to read presets as a list or LiveData stream, count
 * rows, insert, delete and look up one preset by id.
 */
package com.motorola.fmplayer.preset.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PresetDao {
    @Query("SELECT * FROM presets where id > 0")
    fun getAllStream(): LiveData<List<PresetEntity>>

    @Query("SELECT * FROM presets WHERE id > 0")
    fun getAll(): List<PresetEntity>


    /**
     * Counts every row, including ids of 0 or less, rather than reading any id.
     */
    @Query("SELECT COUNT(*) FROM presets")
    fun getCurrentId(): Int

    @Query("SELECT COUNT(*) FROM presets WHERE name = :name")
    fun countByName(name:String): Int

    @Insert
    fun save(preset: PresetEntity): Long?

    @Query("DELETE FROM presets WHERE id = :presetId")
    fun delete(presetId: Long): Int

    @Query("SELECT * FROM presets WHERE id = :id")
    fun findById(id: Long): PresetEntity?
}
