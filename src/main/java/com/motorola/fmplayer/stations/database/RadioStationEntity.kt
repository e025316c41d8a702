/*
 * Defines a row of the stations table, with an id that the database generates and one row for each
 * frequency.
 */
package com.motorola.fmplayer.stations.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes inserting a frequency that already exists a conflict.
 */
@Entity(
    tableName = "stations",
    indices = [Index(value = ["frequency"], unique = true)]
)
data class RadioStationEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,
    @ColumnInfo(name = "frequency")
    var frequency: Int,
    @ColumnInfo(name = "last_tune_timestamp")
    var lastTuneTimestamp: Long = 0L
)
