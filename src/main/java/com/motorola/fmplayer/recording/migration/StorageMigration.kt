/*
 * Holds broadcast action names for a storage migration starting and finishing, a shared
 * isExecuting flag, and a check that reports a migration is needed while either legacy recording
 * directory exists.
 */
package com.motorola.fmplayer.recording.migration

import android.content.Context
import com.motorola.fmplayer.recording.FMRecordingUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object StorageMigration : KoinComponent {
    /**
     * Plain mutable flag on the singleton, with no synchronization here.
     */
    var isExecuting = false

    const val ACTION_MIGRATION_STARTED = "com.motorola.fmplayer.STORAGE_MIGRATION_STARTED"
    const val ACTION_MIGRATION_FINISHED = "com.motorola.fmplayer.STORAGE_MIGRATION_FINISHED"

    @JvmStatic
    fun isNeeded(context: Context): Boolean {
        val fmRecordingUtils: FMRecordingUtils by inject()
        return fmRecordingUtils.getLegacyPrimaryDirectory() != null ||
                fmRecordingUtils.getLegacySDCardDirectory(context) != null
    }
}
