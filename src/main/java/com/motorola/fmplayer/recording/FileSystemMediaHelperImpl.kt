/*
 * Backs recording storage with MediaStore on Android Q and later, addressing files by content URI
 * rather than by file path. Storage paths are found lazily from the app's media directories: the
 * emulated one counts as internal, and any other counts as external. Mount events rescan these
 * paths and unmount events forget the external one. Free-space queries map a content URI to one of
 * these cached paths and measure it with StatFs. Name lookup, clash checks, rename and delete all
 * go through ContentResolver queries and updates on MediaStore rows.
 */
package com.motorola.fmplayer.recording

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import com.motorola.fmplayer.utils.Logger

@TargetApi(Build.VERSION_CODES.Q)
class FileSystemMediaHelperImpl : FileSystemHelper() {

    companion object {
        val TAG: String = Logger.getTag()
    }

    /**
     * Stays null until the first scan, so a null value also serves as the "not scanned yet" signal
     * for the two synchronized queries below.
     */
    private var internalPath: String? = null
    private var externalPath: String? = null

    override fun onMediaMounted(context: Context) {
        checkStoragePaths(context)
    }

    override fun onMediaUnmounted() {
        // Only the external path is forgotten; the internal path stays cached, so later queries do
        // not rescan.
        externalPath = null
    }

    override fun isInternalStorageAvailable(ctx: Context) = true

    override fun getInternalRootDirectory(): Uri
            = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    @Synchronized
    override fun isExternalStorageAvailable(ctx: Context): Boolean {
        // A scan runs only while internalPath is unset; after that the cached externalPath is
        // reused and kept current by the mount and unmount callbacks.
        if (internalPath == null) {
            checkStoragePaths(ctx)
        }
        return externalPath != null
    }

    override fun getExternalRootDirectory(context: Context): Uri? = null

    @Synchronized
    override fun getAvailableSpaceInKB(context: Context, uri: Uri): Long {
        // Updating paths if necessary
        if (internalPath == null) {
            checkStoragePaths(context)
        }

        // Only the primary external volume's audio URI selects internalPath; any other URI falls
        // back to externalPath, and if that is null the result is 0.
        return when (uri) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) -> {
                internalPath
            }
            else -> {
                externalPath
            }
        }?.let { path ->
            try {
                StatFs(path).run {
                    // Blocks are multiplied by block size in Long arithmetic before dividing, so
                    // no partial block is lost. For example, 1000 free blocks of 4096 bytes give
                    // 4,096,000 bytes before the division by SIZE_KB.
                    availableBlocksLong * blockSizeLong / SIZE_KB
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Invalid path - ${e.message}")
                0L
            }
        } ?: 0L
    }

    private fun checkStoragePaths(context: Context) {
        synchronized(this) {
            // Null entries are skipped. If several non-emulated directories appear, the last one
            // in the array becomes externalPath.
            context.externalMediaDirs.forEach { file ->
                file?.let {
                    if (Environment.isExternalStorageEmulated(it)) {
                        internalPath = it.absolutePath
                    } else {
                        externalPath = it.absolutePath
                    }
                }
            }
        }
    }

    override fun getSDCardScopedDirectoryUri(context: Context): Uri? = null

    override fun startStorageMigrationIfNeeded(context: Context) {
    }

    /**
     * Returns an empty string when the query gives a null cursor or no rows. Only the first row's
     * DISPLAY_NAME is used, and the cursor is closed in both branches.
     */
    override fun getFilenameFromUri(context: Context, uri: Uri): String {
        val proj = arrayOf(MediaStore.Audio.Media.DISPLAY_NAME)
        val cursor = context.contentResolver.query(uri, proj, null, null, null)
        var filename = ""
        cursor?.apply {
            if (count > 0) {
                val nameIndex = getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                moveToFirst()
                filename = getString(nameIndex)
            }
            close()
        }
        return filename
    }

    override fun getParent(context: Context, uri: Uri): Uri? {
        Logger.d(TAG, "getParent called with uri=$uri")
        var baseUri: Uri? = null

        for (availableVolume in MediaStore.getExternalVolumeNames(context)) {
            val volumeUri = MediaStore.Audio.Media.getContentUri(availableVolume)
            if (baseUri == null && uri.toString().startsWith(volumeUri.toString())) {
                baseUri = volumeUri
            }
        }

        Logger.d(TAG, "getParent returned $baseUri")

        return baseUri
    }

    override fun findInPath(context: Context, directoryUri: Uri, filename: String): Boolean {
        Logger.d(TAG, "findInPath called with directoryUri=$directoryUri, filename=$filename")
        // The query always runs against the general external audio table and narrows to the volume
        // by the VOLUME_NAME column. The "%" after RELATIVE_PATH also matches rows in any
        // subfolder beneath it.
        val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val volumeName = MediaStore.getVolumeName(directoryUri)
        val selectionArgs = arrayOf(filename, "$RELATIVE_PATH%", volumeName)
        val cursor = context.contentResolver.query(
                queryUri,
                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
                "${MediaStore.Audio.Media.DISPLAY_NAME} like ? AND " +
                        "${MediaStore.Audio.Media.RELATIVE_PATH} like ? AND " +
                        "${MediaStore.MediaColumns.VOLUME_NAME} like ?",
                selectionArgs,
                null)
        // A null cursor is treated as "not found", so the caller may go ahead with the name.
        val existsOnPath = (cursor?.count ?: 0) > 0
        cursor?.close()
        Logger.d(TAG, "findInPath returned $existsOnPath")
        return existsOnPath
    }

    override fun rename(context: Context, sourceUri: Uri, newName: String): Uri? {
        Logger.d(TAG, "rename called with sourceUri=$sourceUri, newName=$newName")

        val success = try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, newName)
            }
            // MediaStore keeps the row id on a display-name update, so the source URI itself is
            // returned to stand for the renamed file.
            context.contentResolver.update(sourceUri, contentValues, null, null) > 0
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "Error renaming file $sourceUri - ${e.message}")
            false
        }

        return if (success) sourceUri else null
    }

    override fun delete(context: Context, uri: Uri): Boolean {
        Logger.d(TAG, "delete called with uri=$uri")

        val success = try {
            // Succeeds only when at least one row is removed. An IllegalArgumentException is
            // logged and reported as false.
            context.contentResolver.delete(uri, null, null) > 0
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "Exception deleting file $uri - ${e.message}")
            false
        }

        if (!success) {
            Logger.e(TAG, "Error deleting file")
        }

        return success
    }

    override fun getVolumeUuidFromUri(treeUri: Uri): String? {
        // The MediaStore volume name is what this helper returns as the volume identifier.
        return MediaStore.getVolumeName(treeUri)
    }

    override fun notifyMediaScanner(context: Context, uri: Uri) {
        // does not apply
    }

    override fun useScopedDirectory() = false

}
