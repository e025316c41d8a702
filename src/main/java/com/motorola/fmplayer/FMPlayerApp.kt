/*
 * Application entry point that sets up global state before any screen runs. It initialises
 * CurrentTheme, then starts Koin with five modules, logging only in debug builds. After that it
 * starts two independent background threads. One loads the current preset and then moves presets
 * from the deprecated FMPresets file into the database. The other starts the storage migration.
 * Finally it registers an observer on the process lifecycle.
 */
package com.motorola.fmplayer

import android.app.Application
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.motorola.fmplayer.assistantactions.assistantActionModule
import com.motorola.fmplayer.audiorouting.audioRoutingModule
import com.motorola.fmplayer.persistence.FMPresets
import com.motorola.fmplayer.player.playerModule
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.preset.PresetMigration
import com.motorola.fmplayer.recording.FileSystemHelper
import com.motorola.fmplayer.recording.storageModule
import com.motorola.fmplayer.utils.Logger.DEBUG
import com.motorola.fmplayer.utils.Logger

import kotlin.concurrent.thread

import org.koin.android.ext.android.inject
import org.koin.android.ext.android.startKoin
import org.koin.android.logger.AndroidLogger
import org.koin.log.EmptyLogger

class FMPlayerApp : Application() {

    /**
     * Resolved lazily by Koin, so this field can only be read after startKoin has run in onCreate.
     */
    private val database: FMDatabase by inject()

    private val presetsInteractor: PresetInteractor by inject()

    private val fileSystemHelper: FileSystemHelper by inject()

    /**
     * Built when the field is initialised, before onCreate, but only attached to the process
     * lifecycle at the end of onCreate.
     */
    private val appLifecycleObserver = AppLifecycleObserver(this)

    override fun onCreate() {
        super.onCreate()
        if (DEBUG) {
            Log.d(TAG, "FMPlayerApp onCreate() called, version [1.0.0.0166]")
        }

        CurrentTheme.init(this)

        val logger = if (DEBUG) {
            AndroidLogger()
        } else {
            EmptyLogger()
        }
        startKoin(
            this,
            listOf(
                databaseModule,
                assistantActionModule,
                audioRoutingModule,
                storageModule,
                playerModule
            ),
            logger = logger
        )

        // The two threads run with no ordering between them or the UI, so the preset load and both
        // migrations may still be running when the first activity starts.
        thread {
            val currentPreset = presetsInteractor.getCurrentPreset()
            presetsInteractor.loadPreset(currentPreset)
            val deprecatedFilePresets = FMPresets.getInstance(this@FMPlayerApp)
            val presetMigration = PresetMigration(deprecatedFilePresets, database)
            // The && means the migration runs only when needsMigration reports true. A failed
            // migration is not logged.
            if (presetMigration.needsMigration() && presetMigration.migrateFromDeprecatedFile()) {
                if (DEBUG) Log.d(TAG, "Migration successful")
            }
        }

        thread {
            fileSystemHelper.startStorageMigrationIfNeeded(this)
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    companion object {

        private val TAG = Logger.getTag()

    }

}
