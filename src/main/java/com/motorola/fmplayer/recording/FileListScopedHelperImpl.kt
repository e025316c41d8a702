/*
 * Collects FM recordings from three sources and concatenates them: the SD-card recording
 * directory, the primary-storage recording directory and legacy directories found through
 * MediaStore. The SD directory is read either as a plain file path or, for a content URI, as a
 * document tree walked down to the recording folder. Entries found on disk get their duration by
 * looking up their title in MediaStore, and entries with no matching row are dropped. Legacy
 * entries take duration and date straight from the MediaStore row and are flagged as neither
 * renamable nor deletable. All directory locations come from the injected FMRecordingUtils.
 */
package com.motorola.fmplayer.recording

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.motorola.fmplayer.model.FMFile
import com.motorola.fmplayer.service.MotoFMPlayerService
import com.motorola.fmplayer.utils.Logger

import java.io.File

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FileListScopedHelperImpl : FileListHelper, KoinComponent {


    companion object {
        private val TAG = Logger.getTag()
    }

    /**
     * Resolved by Koin on first use, so the Koin graph must already be started before listFiles is
     * called.
     */
    private val fmRecordingUtils: FMRecordingUtils by inject()

    override fun listFiles(context: Context): List<FMFile> {
        val filesList = mutableListOf<FMFile>()
        // Result order is SD card, then primary storage, then legacy; the same recording reachable
        // from two sources is not deduplicated.
        filesList.addAll(getSDCardFileList(context))
        filesList.addAll(getPrimaryStorageFileList(context))
        filesList.addAll(getLegacyStorageFileList(context))
        return filesList
    }

    private fun getSDCardFileList(context: Context): List<FMFile> {
        val fmFileList = mutableListOf<FMFile>()
        val recDirUri = fmRecordingUtils.getSDCardRecordingDirectory(context)

        if(recDirUri == null) {
            if (Logger.DEBUG) Log.w(TAG, "Recording directory uri is null")
            return fmFileList
        }

        // The scheme picks the reading strategy; a URI with any other scheme yields an empty list.
        when (recDirUri.scheme) {
            "file" -> {
                // listFiles returns null when the directory is missing or unreadable, which ends
                // the method with an empty list.
                val files = File(recDirUri.path).listFiles() ?: return fmFileList
                for (file in files) {
                    // Skips zero-length files and the file whose name equals
                    // MotoFMPlayerService.getRecordingName().
                    if (file.length() > 0 && file.name != MotoFMPlayerService.getRecordingName()) {
                        // Removes every ".aac" occurrence, so "news.aac" becomes "news"; this
                        // stripped name is also the key getDuration searches for.
                        val fileName = file.name.replace(".aac", "")
                        val fileUri = Uri.fromFile(file)
                        val fmFile = createFMFile(context, fileUri, fileName, file.lastModified())
                        // DURATION_ERROR means MediaStore had no row with this title, and such
                        // files are left out.
                        if(fmFile.duration != FileListHelper.DURATION_ERROR)
                            fmFileList.add(fmFile)
                    }
                }
            }

            "content" -> fmFileList.addAll(getFileListScoped(context, recDirUri))
        }

        return fmFileList
    }

    /**
     * Returns the URI of every child of the resolved recording folder, hidden files included, or
     * an empty list when the folder cannot be resolved.
     */
    override fun getFileListScopedUris(context: Context, uri: Uri): List<Uri> {
        val fileUris = mutableListOf<Uri>()

        findFMDirectoryDocumentFile(context, uri)?.let { documentFile ->
            fileUris.addAll(documentFile.listFiles().map { file -> file.uri })
        }

        return fileUris
    }

    private fun getFileListScoped(context: Context, uri: Uri): List<FMFile> {
        val filesList = mutableListOf<FMFile>()
        findFMDirectoryDocumentFile(context, uri)?.let { documentFile ->
            filesList.addAll(processRecordingsFolder(context, documentFile.listFiles()))
        }
        return filesList
    }

    /**
     * Starts at the document for the tree root, then takes the part of the tree URI's path after
     * the root document's path, splits it on "/" and looks up each non-empty segment in turn. With
     * a root path "/r" and a tree path "/r/Music/fmrecording", the segments "", "Music" and
     * "fmrecording" descend twice. If the root path does not occur in the tree path,
     * substringAfterLast returns the whole path and every segment is walked.
     */
    private fun findFMDirectoryDocumentFile(context: Context, treeUri: Uri): DocumentFile? {
        var documentFile = DocumentFile.fromTreeUri(context, treeUri)
        val treePath = treeUri.path

        if (treePath != null) {
            // Walk down from the tree root through the remaining path segments
            val remainingPath  = documentFile?.uri?.path?.let { treePath.substringAfterLast(it) }
            val fmRecordingDirs = remainingPath?.split("/")
            fmRecordingDirs?.forEach { dirName ->
                if (dirName.isNotEmpty()) {
                    // Once a step is not a directory or the child is not found, documentFile
                    // becomes null and stays null for the rest of the walk.
                    documentFile = documentFile?.takeIf { it.isDirectory }
                        ?.findFile(dirName)
                }
            }
        }
        return documentFile
    }

    private fun processRecordingsFolder(context: Context, recordingFiles: Array<DocumentFile>): List<FMFile> {
        val filesList = mutableListOf<FMFile>()
        recordingFiles.forEach { file ->
                getValidRecordingFile(context, file)
                    ?.let { filesList.add(it) }
            }
        return filesList
    }

    private fun getValidRecordingFile(context: Context, recordingFile: DocumentFile): FMFile? {
        // A null name makes the result null; names starting with "." are skipped, and files whose
        // title has no MediaStore duration are dropped.
        return recordingFile.name
            ?.takeIf { !it.startsWith(".") }        // Skips hidden files
            ?.let { recordingFileName ->
                createFMFile(
                    context,
                    recordingFile.uri,
                    recordingFileName.replace(".aac", ""),
                    recordingFile.lastModified()
                ).takeUnless { it.duration == FileListHelper.DURATION_ERROR }
            }
    }

    private fun getPrimaryStorageFileList(context: Context): List<FMFile> {
        val fmFileList = mutableListOf<FMFile>()
        // Unlike the SD directory, this location is always read as a filesystem path.
        val recDirPath = fmRecordingUtils.getPrimaryStorageRecordingDirectory().path
        val files = File(recDirPath).listFiles() ?: return fmFileList

        for (file in files) {
            if (file.length() > 0 && file.name != MotoFMPlayerService.getRecordingName()) {
                val fileName = file.name.replace(".aac", "")
                val fileUri = Uri.fromFile(file)
                // The nullable variable lets a file with an unknown duration be discarded before
                // it is added.
                var fmFile: FMFile? = createFMFile(context, fileUri, fileName, file.lastModified())
                if(fmFile?.duration == FileListHelper.DURATION_ERROR)
                    fmFile = null
                if(fmFile != null)
                    fmFileList.add(fmFile)
            }
        }

        return fmFileList
    }

    private fun getLegacyStorageFileList(context: Context): List<FMFile> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val fmFileList = mutableListOf<FMFile>()

        // Either legacy root may be null; only the non-null ones contribute a LIKE clause and an
        // argument.
        val rootUriLegacySD = fmRecordingUtils.getLegacySDCardFSDirectory(context)
        val rootUriLegacyPrimary = fmRecordingUtils.getLegacyPrimaryDirectory()

        var rootsCount = 0
        rootUriLegacySD?.let { rootsCount++ }
        rootUriLegacyPrimary?.let { rootsCount++ }
        if(rootsCount > 0) {
            // Builds one "DATA like ?" per root joined by OR; with both roots present, rootsCount
            // is 2 and the loop appends one extra clause.
            val selection: StringBuilder = java.lang.StringBuilder(MediaStore.Audio.Media.DATA + " like ?")
            for (i in 0 until rootsCount - 1) {
                selection.append(" OR " + MediaStore.Audio.Media.DATA + " like ?")
            }
            val selectionArgs = Array(rootsCount) { "" }
            var index = 0
            // Arguments are filled SD first, then primary, in the same order the counter was
            // built, so index never exceeds rootsCount - 1.
            rootUriLegacySD?.let { selectionArgs[index++] = rootUriLegacySD.path + "%" }
            rootUriLegacyPrimary?.let { selectionArgs[index++] = rootUriLegacyPrimary.path + "%" }

            val projection = arrayOf(
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DURATION,
            )

            // Newest rows come first in the legacy part of the list.
            val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            var cursor: Cursor? = null
            cursor = context.contentResolver.query(
                collection,
                projection,
                selection.toString(),
                selectionArgs,
                sortOrder
            )

            // The count check guards the do-while, which reads the first row unconditionally.
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                    val dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                    val dateColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                    val durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)

                    val title: String? = cursor.getString(nameColumn)
                    val path: String? = cursor.getString(dataColumn)
                    // DATE_ADDED is passed on in seconds here, without the scaling to milliseconds
                    // the MediaStore helper applies.
                    val timestamp: Long = cursor.getLong(dateColumn)
                    val duration: Int = cursor.getInt(durationColumn)
                    title?.let {
                        if(!it.startsWith(".")) {
                            title?.let {
                                val fileUri = Uri.fromFile(File(path))
                                // substringBeforeLast cuts at the last ".aac", so "a.aac" becomes
                                // "a"; a name without ".aac" is kept whole. The known duration
                                // skips the lookup, and both false flags mark legacy files as
                                // neither renamable nor deletable.
                                fmFileList.add(createFMFile(context, fileUri, title.substringBeforeLast(".aac"), timestamp, duration.toLong(), false, false))
                            }
                        }
                    }


                } while (cursor.moveToNext())
            }

            cursor?.close()
        }

        return fmFileList
    }

    /**
     * A duration of -1 marks "unknown" and triggers a MediaStore lookup by file name; the single
     * date fills both date positions, and canDelete fills the last two flags.
     */
    private fun createFMFile(context: Context, fileUri: Uri, fileName: String, date: Long, duration: Long = -1,
                             canRename: Boolean = true, canDelete: Boolean = true): FMFile =
        FMFile(
            fileName,
            date,
            if (duration == -1L) getDuration(context, fileName) else duration,
            fileUri,
            date,
            canRename,
            canDelete,
            canDelete
        )


    /**
     * Queries all columns of audio rows whose TITLE matches the name with LIKE and takes the
     * duration of the first row; with no row or a null cursor, DURATION_ERROR is returned.
     */
    private fun getDuration(context: Context, fileName: String): Long {
        var duration = FileListHelper.DURATION_ERROR
        val selection = MediaStore.Audio.Media.TITLE + " like ? "
        val parameters = arrayOf(fileName)

        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            selection,
            parameters, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the DURATION column is absent, which the
                // method does not catch.
                val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                duration = cursor.getInt(durationCol).toLong()
            }
        }

        return duration
    }
}
