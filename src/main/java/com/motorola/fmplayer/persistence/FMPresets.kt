package com.motorola.fmplayer.persistence

import android.content.Context
import java.io.File

/**
 * The stations and favourites the app kept in plain files before the database. Each file holds
 * one station a line: frequency, last time listened, favourite flag and nickname, separated by
 * commas (the nickname last, so it may hold commas, and empty when unset). Read once at start
 * by PresetMigration, which deletes the files after copying them.
 */
class FMPresets private constructor(private val allStationsFile: File, private val favStationsFile: File) {

    class Station(val freq: Int, val lastTimeListened: Long, val isFavorite: Boolean, val nickName: String?)

    /** Every station the old version found; empty when its file is missing. */
    val allStations: List<Station> = read(allStationsFile)

    /** The old version's favourite slots; only those flagged as favourite hold a station. */
    val favStations: List<Station> = read(favStationsFile)

    /** True when neither file is left. */
    fun deleteBackingFiles(): Boolean =
        listOf(allStationsFile, favStationsFile).all { !it.exists() || it.delete() }

    private fun read(file: File): List<Station> {
        if (!file.exists()) return emptyList()
        // A line without a frequency (blank or unreadable) is skipped.
        return file.readLines().mapNotNull { line ->
            val fields = line.split(",", limit = 4)
            val freq = fields[0].trim().toIntOrNull() ?: return@mapNotNull null
            Station(
                freq,
                fields.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L,
                fields.getOrNull(2)?.trim()?.toBoolean() ?: false,
                fields.getOrNull(3)?.takeIf { it.isNotEmpty() }
            )
        }
    }

    companion object {
        const val ALL_STATIONS_FILE = "all_stations"
        const val FAV_STATIONS_FILE = "fav_stations"

        /** Reads the files as they are now, in the app's files directory. */
        fun getInstance(context: Context): FMPresets =
            FMPresets(File(context.filesDir, ALL_STATIONS_FILE), File(context.filesDir, FAV_STATIONS_FILE))
    }
}
