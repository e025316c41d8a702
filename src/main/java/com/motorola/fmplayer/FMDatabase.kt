/*
 * Room database holding the preset, preset-station and radio-station tables at schema version 2.
 * create opens it under the name "fm", allows queries on the main thread and upgrades a version 1
 * file with MIGRATION_1_2. Whenever Room initialises the database, init writes DEFAULT_PRESET if
 * no preset with id 0 exists, so code reading presets can count on that row being there.
 */
package com.motorola.fmplayer

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.DatabaseConfiguration
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.motorola.fmplayer.preset.database.PresetDao
import com.motorola.fmplayer.preset.database.PresetEntity
import com.motorola.fmplayer.preset.database.PresetStationDao
import com.motorola.fmplayer.preset.database.PresetStationEntity
import com.motorola.fmplayer.stations.database.RadioStationDao
import com.motorola.fmplayer.stations.database.RadioStationEntity
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.Logger.DEBUG

@Database(
    entities = [
        PresetStationEntity::class,
        PresetEntity::class,
        RadioStationEntity::class
    ],
    version = 2
)
abstract class FMDatabase : RoomDatabase() {

    abstract fun presetStationDao(): PresetStationDao

    abstract fun presetDao(): PresetDao

    abstract fun radioStationDao(): RadioStationDao

    override fun init(configuration: DatabaseConfiguration) {
        super.init(configuration)
        if (DEBUG) {
            Log.d(TAG, "init() called with configuration = [$configuration]")
        }
        val presetsDao = presetDao()
        // The lookup by id makes the insert happen at most once: once the row exists, later inits
        // leave it unchanged.
        if (presetsDao.findById(DEFAULT_PRESET_ID) == null) {
            presetsDao.save(DEFAULT_PRESET)
        }
    }

    companion object {
        private val TAG = Logger.getTag()

        private const val DATABASE_NAME = "fm"

        const val DEFAULT_PRESET_ID = 0L

        const val DEFAULT_PRESET_NAME = "Default"

        /**
         * The timestamp is taken once, when the companion is first loaded in the process, not when
         * the row is saved.
         */
        val DEFAULT_PRESET = PresetEntity(
            DEFAULT_PRESET_ID,
            DEFAULT_PRESET_NAME,
            System.currentTimeMillis()
        )

        fun create(context: Context): FMDatabase {
            return Room.databaseBuilder(context, FMDatabase::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        /**
         * SQLite only accepts an added NOT NULL column if it has a default, so every existing
         * preset-station row gets tune_count 1.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE preset_stations " +
                    "ADD COLUMN tune_count " +
                    "INTEGER NOT NULL DEFAULT(1)")
            }
        }
    }

}
