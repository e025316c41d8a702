/*
 * Describes migrating recordings from uri to newUri: check, list, move each file, then delete the
 * source; the companion returns FSMigrator for internal storage and ScopedMigrator for external
 * storage.
 */
package com.motorola.fmplayer.recording.migration

import android.content.Context
import android.net.Uri

interface StorageMigrator {

    fun directoryExists(context: Context): Boolean

    fun listFiles(context: Context): List<Uri>

    fun moveFile(context: Context, orig: Uri): Uri?

    fun deleteFolder(context: Context): Boolean

    val uri: Uri
    val newUri: Uri

    companion object {
        fun getInternalMigrator(uri: Uri, newUri: Uri) = FSMigrator(uri, newUri)

        fun getExternalMigrator(uri: Uri, newUri: Uri) = ScopedMigrator(uri, newUri)

    }

}
