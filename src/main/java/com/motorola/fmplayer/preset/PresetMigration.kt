/*
 * Copies station data from the old FMPresets storage into the database inside one transaction.
 * Favorite slots become station rows under preset 0, and every stored station becomes a radio
 * station row with its last listen time. needsMigration tells whether old data exists. The old
 * files are deleted only when both insert counts match the source lists.
 */
package com.motorola.fmplayer.preset

import android.database.sqlite.SQLiteException
import android.util.Log
import com.motorola.fmplayer.FMDatabase
import com.motorola.fmplayer.persistence.FMPresets
import com.motorola.fmplayer.preset.database.PresetStationEntity
import com.motorola.fmplayer.stations.database.RadioStationEntity
import com.motorola.fmplayer.utils.Logger

class PresetMigration(
    private val fmPresets: FMPresets,
    private val fmDatabase: FMDatabase
) {

    companion object {
        private val TAG = Logger.getTag()
    }

    /**
     * True when either list is non-null and has at least one entry.
     */
    fun needsMigration(): Boolean {
        return (
                fmPresets.allStations != null &&
                        fmPresets.allStations.size > 0
                ||
                fmPresets.favStations != null &&
                        fmPresets.favStations.size > 0
                )
    }

    fun migrateFromDeprecatedFile(): Boolean {

        if (Logger.DEBUG) Log.d(TAG, "Migrating presets...")

        val allRadioStations = fmPresets.allStations
        val favoriteSlots = fmPresets.favStations
        // Only slots marked as favorite are migrated, so empty slots add no rows.
        val favoriteStations = favoriteSlots.filter { it.isFavorite }
        val presetStationDao = fmDatabase.presetStationDao()
        val radioStationDao = fmDatabase.radioStationDao()
        var radioStationsIds = arrayOf<Long>()
        var presetStationsIds = arrayOf<Long>()

        try {
            // Both inserts share the transaction; on SQLiteException setTransactionSuccessful is
            // skipped, so endTransaction rolls back, and the id counts no longer match.
            fmDatabase.beginTransaction()
            presetStationsIds = presetStationDao
                .saveAll(
                    favoriteStations.map {
                        PresetStationEntity(
                            it.freq,
                            it.nickName,
                            0L,
                            1
                        )
                    }
                )
            radioStationsIds = radioStationDao
                .saveAll(
                    allRadioStations.map {
                        RadioStationEntity(
                            frequency = it.freq,
                            lastTuneTimestamp = it.lastTimeListened
                        )
                    }
                )
            fmDatabase.setTransactionSuccessful()
        } catch (e: SQLiteException) {
            Log.e(TAG, "Exception when saving presets to new database - ${e.message}")
        } finally {
            fmDatabase.endTransaction()
        }

        if (Logger.DEBUG) Log.d(
            TAG,
            """
            migrated radio stations count - [${radioStationsIds.size}]
            migrated preset stations count - [${presetStationsIds.size}]
        """.trimIndent()
        )

        // The && chain short-circuits, so deleteBackingFiles runs only when counts match, for
        // example 5 radio ids for 5 stations and 3 preset ids for 3 favorites.
        return radioStationsIds.size == allRadioStations.size &&
                presetStationsIds.size == favoriteStations.size &&
                fmPresets.deleteBackingFiles()
    }
}
