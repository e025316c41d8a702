/*
 * Moves recordings out of a source folder addressed by a document URI into a destination folder,
 * as the external-storage StorageMigrator. A caller can check directoryExists, take the URIs from
 * listFiles, pass each one to moveFile, and then call deleteFolder. deleteFolder removes the
 * source only once listFiles comes back empty. Before moving, moveFile renames a file whose name
 * is already taken at the destination.
 */
package com.motorola.fmplayer.recording.migration

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.motorola.fmplayer.recording.FileListHelper
import com.motorola.fmplayer.recording.FileSystemHelper
import com.motorola.fmplayer.utils.Logger
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.io.File
import java.io.FileNotFoundException

class ScopedMigrator(
    override val uri: Uri,
    override val newUri: Uri
) : StorageMigrator, KoinComponent {

    /**
     * Injected lazily through Koin on first use; listing reads the source folder, and renaming
     * resolves name clashes before a move.
     */
    private val fileListHelper: FileListHelper by inject()
    private val fileSystemHelper: FileSystemHelper by inject()

    companion object {
        private val TAG = Logger.getTag()
    }

    override fun directoryExists(context: Context): Boolean {
        val doc = DocumentFile.fromSingleUri(context, uri)
        return doc != null && doc.exists() && doc.isDirectory
    }

    override fun listFiles(context: Context): List<Uri> {
        return fileListHelper.getFileListScopedUris(context, uri)
    }

    override fun moveFile(context: Context, orig: Uri): Uri? {
        // Last path segment of orig, or empty when the path is null or has no slash.
        val filename = orig.path?.substringAfterLast("/", "") ?: ""
        val originalFile: Uri = if (fileExistsAtDestination(context, filename)) {
            // With "rec.aac" taken, the loop tries "rec (1).aac", then "rec (2).aac", and so on
            // until fileExistsAtDestination reports the name free.
            var basename = filename.substringBeforeLast(".")
            val extension = filename.substringAfterLast(".", "")
            var localIndex = 0
            var tmpFilename: String
            do {
                localIndex++
                tmpFilename = "$basename ($localIndex).$extension"
                // At 255 the loop stops, and the 255th candidate is used whether or not it is
                // free.
                if (localIndex >= 255) {
                    // give up looking for a free name after 255 attempts
                    break
                }
            } while (fileExistsAtDestination(context, tmpFilename))
            // If rename yields null, the file is moved under its original name.
            fileSystemHelper.rename(context, orig, tmpFilename) ?: orig
        } else {
            orig
        }

        if (Logger.DEBUG) {
            Log.d(TAG, "Moving file ${orig.path} to ${newUri.path}")
        }
        return try {
            // Moves originalFile from its parent uri into newUri and returns the moved document's
            // URI; any of the caught exceptions below is logged and gives null.
            DocumentsContract.moveDocument(context.contentResolver, originalFile, uri, newUri)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Error moving file ${orig.path}")
            null
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Error moving file ${orig.path}")
            null
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error moving file ${orig.path}")
            null
        } catch (e: SecurityException) {
            Log.e(TAG, "Error moving file ${orig.path}")
            null
        }
    }

    /**
     * Returns true only when the listing is empty and the provider deletes the folder; otherwise
     * it returns false, and any caught failure is logged.
     */
    override fun deleteFolder(context: Context): Boolean {
        // avoid deleting if there are pending files to be moved
        if (listFiles(context).isEmpty()) {
            try {
                return DocumentsContract.deleteDocument(context.contentResolver, uri)
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "Error deleting folder ${uri.path}")
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Error deleting folder ${uri.path}")
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Error deleting folder ${uri.path}")
            } catch (e: SecurityException) {
                Log.e(TAG, "Error deleting folder ${uri.path}")
            }
        }
        return false
    }

    private fun fileExistsAtDestination(context: Context, name: String): Boolean {
        // The candidate id is newUri's document id, a separator and name, resolved against the
        // tree of uri; a null DocumentFile counts as absent.
        val destDocId = DocumentsContract.getDocumentId(newUri) + File.separator + name
        val destFileUri = DocumentsContract.buildDocumentUriUsingTree(uri, destDocId)
        return DocumentFile.fromSingleUri(context, destFileUri)?.exists() ?: false
    }
}
