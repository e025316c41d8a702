/*
 * Room entity for one row of the presets table; the id stays null until Room generates it on
 * insert.
 */
package com.motorola.fmplayer.preset.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "presets")
data class PresetEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,

    @ColumnInfo(name = "name")
    var name: String,

    @ColumnInfo(name = "created_at")
    var createdAt: Long
)
