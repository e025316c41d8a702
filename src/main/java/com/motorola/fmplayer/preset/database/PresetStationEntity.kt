/*
 * Room entity for a station saved in a preset, with one row per frequency and preset pair. The row
 * is tied to a presets row, so deleting the preset also removes its stations.
 */
package com.motorola.fmplayer.preset.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "preset_stations",
    primaryKeys = ["frequency", "preset_id"],
    foreignKeys = [
        ForeignKey(
            entity = PresetEntity::class,
            parentColumns = ["id"],
            childColumns = ["preset_id"],
            onDelete = ForeignKey.CASCADE // the station will be deleted when the preset is deleted from presets table
        )
    ]
)
data class PresetStationEntity(
    @ColumnInfo(name = "frequency", index = true)
    var frequency: Int,

    @ColumnInfo(name = "name")
    var name: String? = null,

    @ColumnInfo(name = "preset_id", index = true)
    var presetId: Long,

    @ColumnInfo(name = "tune_count")
    var tuneCount: Int
)
