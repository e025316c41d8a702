/*
 * Moves recordings from one directory to another, both given as file URIs. A caller can check that
 * the source exists, list its files (AAC header inspection runs on the directory first), move each
 * file into the target with a numbered name when a name is taken, and then delete the source
 * folder. Failures are logged and returned as false or null instead of being thrown.
 */
package com.motorola.fmplayer.recording.migration

import android.content.Context
import android.net.Uri
import com.motorola.fmplayer.AACHeaderInspector
import com.motorola.fmplayer.utils.Logger
import java.io.File
import java.io.IOException

class FSMigrator(
        override val uri: Uri,
        override val newUri: Uri
) : StorageMigrator {
    companion object {
        private val TAG: String = Logger.getTag()
    }
    override fun directoryExists(context: Context): Boolean = try {
        File(uri.path).exists()
    } catch (e: IOException) {
        Logger.e(TAG, "Error checking if directory exists")
        false
    }
    override fun listFiles(context: Context): List<Uri> {
        // Inspection runs only when the URI has a path; listing yields an empty list when the path
        // is not a readable directory.
        uri.path?.let { path ->
            AACHeaderInspector(File(path)).checkHeaders(context)
        }
        return File(uri.path).listFiles()?.map { Uri.fromFile(it) } ?: emptyList()
    }
    /**
     * Returns null when either URI has no path or the rename fails.
     */
    override fun moveFile(context: Context, orig: Uri): Uri? = orig.path?.let { origPath ->
        newUri.path?.let { newPath ->

            val fileName = origPath.substringAfterLast("/")

            var newFile =
                    File("$newPath/" + fileName)

            if (newFile.exists()) {
                // handle name duplication
                val baseName = fileName.substringBeforeLast(".")
                // For an existing "rec.aac" the loop tries "rec (1).aac", then "rec (2).aac", and
                // so on; a name with no dot gets an empty ext.
                val ext = fileName.substringAfterLast(".", "")

                var fileIndex = 0

                // let's limit the maximum name retry to 255
                val maxRetries = 255

                // Stops after 255 numbered names, leaving newFile at the last name it tried.
                while (newFile.exists() && fileIndex < maxRetries) {
                    fileIndex++
                    newFile = File("$newPath/$baseName ($fileIndex).$ext")
                }
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "Moving file $origPath to ${newFile.path}")
            }

            try {
                // renameTo reports failure by returning false, so success gives the new file's URI
                // and failure gives null.
                if (File(origPath).renameTo(newFile)) {
                    Uri.fromFile(newFile)
                } else {
                    Logger.e(TAG, "Error renaming file $origPath")
                    null
                }
            } catch (e: IOException) {
                Logger.e(TAG, "Error renaming file $origPath")
                null
            }
        }
    }
    /**
     * File.delete removes a directory only when it is empty, so this returns false unless every
     * file was moved out first.
     */
    override fun deleteFolder(context: Context): Boolean {
        if (Logger.DEBUG) {
            Logger.d(TAG, "Deleting folder ${uri.path}")
        }
        return try {
            File(uri.path).delete()
        } catch (e: IOException) {
            Logger.e(TAG, "Error deleting folder ${uri.path}")
            false
        }
    }
}
