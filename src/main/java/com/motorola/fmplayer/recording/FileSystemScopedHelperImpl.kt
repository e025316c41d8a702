package com.motorola.fmplayer.recording

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.motorola.fmplayer.recording.migration.StorageMigration
import com.motorola.fmplayer.recording.migration.StorageMigratorService
import com.motorola.fmplayer.utils.Logger
import java.io.File

/**
 * Recording storage before Android 10: the primary storage is reached through file paths, the SD
 * card through the document tree that the user granted for the card's root (document ids
 * "<volume uuid>:<path>").
 */
class FileSystemScopedHelperImpl : FileSystemHelper() {

    companion object {
        private val TAG: String = Logger.getTag()
    }

    override fun useScopedDirectory() = true

    /** The persisted write grant for the mounted SD card's tree, or null without card or grant. */
    override fun getSDCardScopedDirectoryUri(context: Context): Uri? {
        if (!isSDCardMounted(context)) return null
        val uuid = context.getSystemService(StorageManager::class.java)?.storageVolumes
            ?.firstOrNull { !it.isPrimary && it.uuid != null }?.uuid ?: return null
        return context.contentResolver.persistedUriPermissions
            .firstOrNull { it.isWritePermission && uuid.equals(getVolumeUuidFromUri(it.uri), ignoreCase = true) }
            ?.uri
    }

    override fun startStorageMigrationIfNeeded(context: Context) {
        if (StorageMigration.isNeeded(context)) {
            StorageMigratorService.startMigration(context)
        }
    }

    override fun getInternalRootDirectory(): Uri = Uri.fromFile(Environment.getExternalStorageDirectory())

    /** The SD card's root, found above the app's own directory on it. */
    override fun getExternalRootDirectory(context: Context): Uri? =
        context.getExternalFilesDirs(null)
            .firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
            ?.let { Uri.fromFile(File(it.path.substringBefore("/Android/"))) }

    override fun notifyMediaScanner(context: Context, uri: Uri) {
        toFilePath(context, uri)?.let { MediaScannerConnection.scanFile(context, arrayOf(it), null, null) }
    }

    override fun isExternalStorageAvailable(ctx: Context) = getSDCardScopedDirectoryUri(ctx) != null

    override fun isInternalStorageAvailable(ctx: Context) =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    override fun getFilenameFromUri(context: Context, uri: Uri): String =
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path ?: "").name
        } else {
            DocumentFile.fromSingleUri(context, uri)?.name ?: ""
        }

    /** Free KB on the storage that holds uri; a folder not made yet counts from its nearest parent. */
    override fun getAvailableSpaceInKB(context: Context, uri: Uri): Long {
        val path = toFilePath(context, uri) ?: return 0L
        val existing = generateSequence(File(path)) { it.parentFile }.firstOrNull { it.exists() } ?: return 0L
        return try {
            StatFs(existing.path).availableBytes / SIZE_KB
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "Invalid path - ${e.message}")
            0L
        }
    }

    override fun findInPath(context: Context, directoryUri: Uri, filename: String): Boolean =
        if (directoryUri.scheme == ContentResolver.SCHEME_FILE) {
            File(directoryUri.path, filename).exists()
        } else {
            val childId = DocumentsContract.getDocumentId(directoryUri) + File.separator + filename
            DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(directoryUri, childId))
                ?.exists() ?: false
        }

    /** For a document uri, the first part of its id: the volume's uuid. */
    override fun getVolumeUuidFromUri(treeUri: Uri): String? =
        if (treeUri.scheme == ContentResolver.SCHEME_CONTENT) {
            treeUri.pathSegments.getOrNull(1)?.substringBefore(':')
        } else {
            null
        }

    override fun getParent(context: Context, uri: Uri): Uri? =
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path ?: "").parentFile?.let { Uri.fromFile(it) }
        } else {
            DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri).substringBeforeLast(File.separator))
        }

    override fun delete(context: Context, uri: Uri): Boolean =
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path ?: "").delete()
        } else {
            try {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } catch (e: Exception) {
                Logger.e(TAG, "Error deleting file $uri - ${e.message}")
                false
            }
        }

    /** The renamed file's uri, or null when the name is taken or the rename fails. */
    override fun rename(context: Context, sourceUri: Uri, newName: String): Uri? =
        if (sourceUri.scheme == ContentResolver.SCHEME_FILE) {
            val source = File(sourceUri.path ?: "")
            val target = File(source.parentFile, newName)
            if (!target.exists() && source.renameTo(target)) Uri.fromFile(target) else null
        } else {
            try {
                DocumentsContract.renameDocument(context.contentResolver, sourceUri, newName)
            } catch (e: Exception) {
                Logger.e(TAG, "Error renaming file $sourceUri - ${e.message}")
                null
            }
        }

    // Nothing is cached: every call reads the volumes afresh.
    override fun onMediaUnmounted() {
    }

    override fun onMediaMounted(context: Context) {
    }

    /** The path on disk: a file uri's own, or the SD card's root plus the document's path. */
    private fun toFilePath(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            uri.path
        } else {
            getExternalRootDirectory(context)?.path?.let { root ->
                val documentPath = uri.pathSegments.lastOrNull()?.substringAfter(':', "") ?: ""
                if (documentPath.isEmpty()) root else root + File.separator + documentPath
            }
        }
}
