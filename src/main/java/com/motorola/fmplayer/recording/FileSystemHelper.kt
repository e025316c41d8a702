/*
 * Abstract base for the app's storage operations: the companion picks a concrete implementation by
 * API level, and subclasses supply the volume-specific operations declared here. Three shared
 * checks are implemented directly: whether the user prefers external storage, whether any
 * non-primary volume is mounted, and whether a location has more free space than a configured
 * minimum. FM_DIR and RELATIVE_PATH are the folder names the list helpers use to find recordings.
 */
package com.motorola.fmplayer.recording

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager

import androidx.preference.PreferenceManager

import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.UserUtil

import java.io.File

import kotlin.jvm.JvmField

abstract class FileSystemHelper {

    companion object {
        const val SIZE_KB = 1024L
        const val FM_DIR = "fmrecording"
        /**
         * Builds "Music/fmrecording" from the public Music directory name and the platform path
         * separator.
         */
        @JvmField
        val RELATIVE_PATH = Environment.DIRECTORY_MUSIC + File.separator + FM_DIR

        /**
         * Android 10 and later get the MediaStore-based implementation, earlier versions the other
         * one; each call creates a new instance.
         */
        fun get(): FileSystemHelper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileSystemMediaHelperImpl()
        } else {
            FileSystemScopedHelperImpl()
        }
    }
    /**
     * -1 means not yet read; isPathAvailable loads it from resources on first use and reuses it
     * afterwards.
     */
    private var lowStorageThreshold: Long = -1

    abstract fun useScopedDirectory(): Boolean
    abstract fun getSDCardScopedDirectoryUri(context: Context): Uri?
    abstract fun startStorageMigrationIfNeeded(context: Context)
    abstract fun getInternalRootDirectory(): Uri
    abstract fun getExternalRootDirectory(context: Context): Uri?
    abstract fun notifyMediaScanner(context: Context, uri: Uri)
    abstract fun isExternalStorageAvailable(ctx: Context): Boolean
    abstract fun isInternalStorageAvailable(ctx: Context): Boolean
    abstract fun getFilenameFromUri(context: Context, uri: Uri): String
    abstract fun getAvailableSpaceInKB(context: Context, uri: Uri): Long
    abstract fun findInPath(context: Context, directoryUri: Uri, filename: String): Boolean
    abstract fun getVolumeUuidFromUri(treeUri: Uri): String?
    abstract fun getParent(context: Context, uri: Uri): Uri?
    abstract fun delete(context: Context, uri: Uri) : Boolean
    abstract fun rename(context: Context, sourceUri: Uri, newName: String) : Uri?

    abstract fun onMediaUnmounted()
    abstract fun onMediaMounted(context: Context)

    /**
     * True when the stored save location equals the external entry string; an unset preference
     * falls back to that entry, so it also returns true.
     */
    fun isExternalStoragePreferred(context: Context): Boolean {
        val res = context.resources
        val defaultLocation = res.getString(R.string.pref_save_location_external_entry)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val location = prefs.getString(res.getString(R.string.pref_save_location_key), defaultLocation)
        return location == defaultLocation
    }

    fun isSDCardMounted(context: Context): Boolean {
        // Non-primary users always get false without the volumes being inspected.
        if (!UserUtil.isCurrentUserPrimary(context)) {
            return false
        }
        val storageManager = context.getSystemService(StorageManager::class.java)
        // Any non-primary volume that is mounted, even read-only, counts; a null StorageManager or
        // no such volume gives false.
        storageManager?.storageVolumes?.forEach { volume ->
            if (!volume.isPrimary) {
                val state = volume.state
                if (state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY) {
                    return true
                }
            }
        }
        return false
    }

    fun isPathAvailable(ctx: Context, uri: Uri): Boolean {
        if (lowStorageThreshold < 0) {
            lowStorageThreshold = ctx.resources.getInteger(R.integer.min_free_storage).toLong()
        }
        // The threshold is divided by 1024 with integer division to compare against the KB figure;
        // 52428800 gives 51200, and space must be strictly greater.
        return getAvailableSpaceInKB(ctx, uri) > lowStorageThreshold / SIZE_KB
    }

}
