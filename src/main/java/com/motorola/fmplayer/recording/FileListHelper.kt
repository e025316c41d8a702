package com.motorola.fmplayer.recording

import android.content.Context
import android.net.Uri
import android.os.Build

import com.motorola.fmplayer.model.FMFile

/**
 * Interface definition to be used as an expedient to retrieve recorded FM files
 */
interface FileListHelper {

    /**
     * Retrieves list of recorded files
     *
     * @param context is the context to run this operation
     * @return a list of [FMFile] if any files are recorded
     */
    fun listFiles(context: Context): List<FMFile>

    fun getFileListScopedUris(context: Context, uri: Uri): List<Uri>

    companion object {

        // Negative, so it cannot be confused with a real duration.
        const val DURATION_ERROR = -1L

        // The implementation is chosen by API level, with 29 as the threshold.
        fun get(): FileListHelper {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileListMediaHelperImpl()
            } else {
                FileListScopedHelperImpl()
            }
        }
    }
}
