/*
 * Lists FM recordings from the MediaStore audio collection, matching rows whose relative path
 * begins with either the bare recording folder name or the Music recording path. Each row becomes
 * an FMFile whose content URI is built from the row's own volume and id, with MediaStore's
 * second-based timestamps scaled to milliseconds. The tree-URI listing needed by the other helper
 * has no counterpart here, so that method returns an empty list.
 */
package com.motorola.fmplayer.recording

import android.annotation.TargetApi
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import com.motorola.fmplayer.model.FMFile
import com.motorola.fmplayer.utils.Logger

@TargetApi(Build.VERSION_CODES.Q)
class FileListMediaHelperImpl : FileListHelper {


    companion object {
        private val TAG: String = Logger.getTag()

    }

    override fun listFiles(context: Context): List<FMFile> {
        val files = ArrayList<FMFile>()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // The trailing "%" turns each LIKE into a prefix match, so one argument covers a top-level
        // "fmrecording" folder and the other covers "Music/fmrecording" and anything below it.
        val selectionArgs = arrayOf(FileSystemHelper.FM_DIR + "%" ,FileSystemHelper.RELATIVE_PATH + "%")
        var cursor: Cursor? = null

        try {
            cursor = context.contentResolver.query(uri,
                    arrayOf(
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DATE_MODIFIED,
                            MediaStore.Audio.Media.DATE_ADDED,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.RELATIVE_PATH,
                            MediaStore.Audio.Media.OWNER_PACKAGE_NAME,
                            MediaStore.Audio.Media.VOLUME_NAME),
                    "${MediaStore.Audio.Media.RELATIVE_PATH} like ? OR ${MediaStore.Audio.Media.RELATIVE_PATH} like ?", selectionArgs, null)
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is caught; the cursor then stays null and the method
            // returns an empty list.
            Log.e(TAG, "Error while connecting to files database " + e.message)
        }

        // The count check is needed because the do-while reads the first row before testing
        // moveToNext.
        if (cursor != null && cursor.count > 0) {
            val colId = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
            val colName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
            val colModified = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
            val colCreateDate = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
            val colDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val colRelativePath = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
            val colOwnerPackage = cursor.getColumnIndex(MediaStore.Audio.Media.OWNER_PACKAGE_NAME)
            val colVolumeName = cursor.getColumnIndex(MediaStore.Audio.Media.VOLUME_NAME)
            cursor.moveToFirst()

            do {
                val title = cursor.getString(colName)
                var fileUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.getContentUri(cursor.getString(colVolumeName)),
                        cursor.getInt(colId).toLong()
                )
                // DATE_ADDED and DATE_MODIFIED are stored in seconds; multiplying by 1000 gives
                // milliseconds, so 1600000000 becomes 1600000000000.
                val creationDate: Long = cursor.getLong(colCreateDate) * 1000
                val duration: Long = cursor.getLong(colDuration)
                val modifiedDate: Long = cursor.getLong(colModified) * 1000
                val relativePath = cursor.getString(colRelativePath)
                // Rows under "Music/fmrecording" are marked internal; rows matched only through
                // the bare "fmrecording" prefix are not.
                val isInternal = relativePath.startsWith(FileSystemHelper.RELATIVE_PATH)
                // Compares the row's owning package with this app's package, so recordings created
                // by another app get false here.
                val isCurrentPackage = cursor.getString(colOwnerPackage) == context.packageName

                files.add(FMFile(title, creationDate, duration, fileUri, modifiedDate, isInternal, true, isCurrentPackage))
            } while (cursor.moveToNext())
        }

        // Reached on every path, including an empty result, so the cursor is closed whenever the
        // query returned one.
        cursor?.close()

        return files
    }

    override fun getFileListScopedUris(context: Context, uri: Uri): List<Uri> = emptyList()
}
