/*
 * Moves recordings out of the legacy internal and SD card directories into the new recording
 * directories. It handles one directory pair at a time through a StorageMigrator, and tells the
 * media scanner about both the old and the new location of each moved file. All four directory
 * Uris come lazily from the injected FMRecordingUtils. A volatile abort flag, set through
 * abortMigration, stops further moves and keeps the legacy folder from being deleted.
 */
package com.motorola.fmplayer.recording.migration

import android.content.Context
import android.net.Uri
import android.util.Log

import com.motorola.fmplayer.recording.FMRecordingUtils
import com.motorola.fmplayer.recording.FileSystemHelper
import com.motorola.fmplayer.utils.Logger

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

internal class StorageMigratorHelper(context: Context) : KoinComponent {

    private val fmRecordingUtils: FMRecordingUtils by inject()

    private val fileSystemHelper: FileSystemHelper by inject()

    /**
     * Resolved on first access, so the injected FMRecordingUtils is used only once a migration
     * actually runs.
     */
    private val internalUri by lazy {
        fmRecordingUtils.getLegacyPrimaryDirectory()
    }

    private val externalUri by lazy {
        fmRecordingUtils.getLegacySDCardDirectory(context)
    }

    private val newInternalUri by lazy {
        fmRecordingUtils.getPrimaryStorageRecordingDirectory()
    }

    private val newExternalUri by lazy {
        fmRecordingUtils.getSDCardRecordingDirectory(context)
    }

    /**
     * Written by abortMigration and read inside the migrateFiles loop, which may run on different
     * threads, so the write must be visible without locking.
     */
    @Volatile
    private var aborted = false

    companion object {
        private val TAG = StorageMigratorHelper::class.java.simpleName
    }

    fun migrateInternal(context: Context) {
        internalUri?.let {
            migrateFiles(context, StorageMigrator.getInternalMigrator(it, newInternalUri))
        }
    }

    fun migrateExternal(context: Context) {
        // Copying the lazy values into locals lets the null checks smart-cast; external migration
        // needs both the legacy and the new SD card directory to be non-null.
        val externalOldUri = externalUri
        if (externalOldUri != null) {
            val externalNewUri = newExternalUri
            if (externalNewUri != null) {
                migrateFiles(context, StorageMigrator.getExternalMigrator(externalOldUri, externalNewUri))
            }
        }
    }

    fun abortMigration() {
        aborted = true
    }

    private fun migrateFiles(context: Context, migrator: StorageMigrator) {
        if (migrator.directoryExists(context)) {
            if (Logger.DEBUG) {
                Log.d(TAG, "Starting migration for uri: ${migrator.uri}")
            }

            val files = migrator.listFiles(context)
            for (oldUri in files) {
                // The loop keeps iterating after an abort but moves nothing more, so every
                // remaining file stays where it is.
                if (aborted) {
                    continue
                }
                // A null result means the file was not moved, so no media scanner notification is
                // sent for it.
                val newUri = migrator.moveFile(context, oldUri)
                if (newUri != null) {
                    notifyRename(context, oldUri, newUri)
                }
            }

            // The legacy folder is deleted only when no abort happened, so an interrupted run
            // leaves the old folder in place.
            if (aborted) {
                if (Logger.DEBUG) {
                    Log.d(TAG, "Migration aborted")
                }
            } else {
                // A false result from deleteFolder is logged as finishing with errors, even though
                // individual moves may have succeeded.
                if (migrator.deleteFolder(context)) {
                    if (Logger.DEBUG) {
                        Log.d(TAG, "Migration completed for uri: ${migrator.uri}")
                    }
                } else {
                    if (Logger.DEBUG) {
                        Log.d(TAG, "Migration finished with errors for uri: ${migrator.uri}")
                    }
                }
            }
        } else {
            if (Logger.DEBUG) {
                Log.d(TAG, "Migration not needed for uri: ${migrator.uri}")
            }
        }
    }

    /**
     * Both paths are scanned so the media index can reflect the removed entry and the added one.
     */
    private fun notifyRename(context: Context, oldUri: Uri, newUri: Uri) {
        fileSystemHelper.notifyMediaScanner(context, oldUri)
        fileSystemHelper.notifyMediaScanner(context, newUri)
    }
}
