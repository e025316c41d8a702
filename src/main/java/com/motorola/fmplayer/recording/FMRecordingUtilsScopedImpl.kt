/*
 * Creates and locates recording files. getAvailableRecordingDirectory picks the SD card's document
 * when external storage is preferred and a grant exists, and otherwise the primary path.
 * getNewRecordingUri then makes a uniquely numbered file in that directory, numbering the names
 * from a running count kept in shared preferences. File uris go through java.io, while content
 * uris go through the granted DocumentFile tree.
 */
package com.motorola.fmplayer.recording

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.frequencyFormat
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.io.File
import java.io.IOException

/**
 * Recording files before Android 10: Music/fmrecording on the primary storage as a plain
 * directory, or on the SD card through its granted document tree. Older versions kept them in
 * fmrecording at the storage's root; those are the legacy directories that the migration empties.
 */
class FMRecordingUtilsScopedImpl : FMRecordingUtils(), KoinComponent {

    companion object {
        private val TAG = Logger.getTag()
        private const val MIME_AAC = "audio/aac"
    }

    private val fileSystemHelper: FileSystemHelper by inject()

    override fun getNewRecordingUri(context: Context, currFreq: Int): Uri? {
        val directory = getAvailableRecordingDirectory(context) ?: return null
        val prefs = context.getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE)
        var recordingCount = prefs.getInt("recording_count", 1)
        var fileName = getRecordingFileName(context, recordingCount, currFreq)
        // The loop skips numbers whose file already exists: with a stored count of 3 and files for
        // 3 and 4 present, the name uses 5 and 6 is saved below.
        while (fileSystemHelper.findInPath(context, directory, fileName)) {
            fileName = getRecordingFileName(context, ++recordingCount, currFreq)
        }
        // The next number is saved before the file is created, so an attempt that fails below
        // still uses up its number.
        prefs.edit().putInt("recording_count", recordingCount + 1).apply()

        // createNewFile returns false when the file already exists, which gives null, and mkdirs
        // first makes the directory that may not exist yet.
        return if (directory.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(directory.path, fileName)
            try {
                file.parentFile?.mkdirs()
                if (file.createNewFile()) Uri.fromFile(file) else null
            } catch (e: IOException) {
                Logger.e(TAG, "Could not create $file - ${e.message}")
                null
            }
        } else {
            // Each segment of RELATIVE_PATH is found or created under the granted tree; a null at
            // any step, such as no grant or a refused creation, carries through and yields null.
            var folder = fileSystemHelper.getSDCardScopedDirectoryUri(context)?.let { DocumentFile.fromTreeUri(context, it) }
            for (name in FileSystemHelper.RELATIVE_PATH.split(File.separator)) {
                folder = folder?.let { it.findFile(name) ?: it.createDirectory(name) }
            }
            folder?.createFile(MIME_AAC, fileName)?.uri
        }
    }

    // The file is whole once the encoder closes it; the service tells the media scanner.
    override fun setRecordingFinished(context: Context, uri: Uri): Uri? = uri

    override fun getAvailableRecordingDirectory(context: Context): Uri? =
        if (fileSystemHelper.isExternalStoragePreferred(context)) {
            // Without a usable SD grant this falls back to the primary storage, so the result is
            // null only if the primary path cannot be built.
            getSDCardRecordingDirectory(context) ?: getPrimaryStorageRecordingDirectory()
        } else {
            getPrimaryStorageRecordingDirectory()
        }

    override fun getSDCardRecordingDirectory(context: Context): Uri? = sdCardDocument(context, FileSystemHelper.RELATIVE_PATH)

    override fun getPrimaryStorageRecordingDirectory(): Uri =
        Uri.fromFile(File(Environment.getExternalStorageDirectory(), FileSystemHelper.RELATIVE_PATH))

    /**
     * The result is null when the old directory is absent, not just empty of files.
     */
    override fun getLegacyPrimaryDirectory(): Uri? =
        File(Environment.getExternalStorageDirectory(), FileSystemHelper.FM_DIR).takeIf { it.isDirectory }
            ?.let { Uri.fromFile(it) }

    /**
     * The built uri may name a document that does not exist, so it is kept only when it resolves
     * to a directory.
     */
    override fun getLegacySDCardDirectory(context: Context): Uri? =
        sdCardDocument(context, FileSystemHelper.FM_DIR)
            ?.takeIf { DocumentFile.fromSingleUri(context, it)?.isDirectory == true }

    override fun getLegacySDCardFSDirectory(context: Context): Uri? =
        fileSystemHelper.getExternalRootDirectory(context)?.path
            ?.let { File(it, FileSystemHelper.FM_DIR) }?.takeIf { it.isDirectory }
            ?.let { Uri.fromFile(it) }

    /** The document at path from the root of the SD card's granted tree. */
    private fun sdCardDocument(context: Context, path: String): Uri? =
        fileSystemHelper.getSDCardScopedDirectoryUri(context)?.let { tree ->
            val volumeId = DocumentsContract.getTreeDocumentId(tree).substringBefore(':')
            // The document id is the volume id taken from the tree's id before ':' plus path, so
            // it points at path from the card's root whatever folder the tree itself names.
            DocumentsContract.buildDocumentUriUsingTree(tree, "$volumeId:$path")
        }

    private fun getRecordingFileName(context: Context, count: Int, currFreq: Int): String =
        context.getString(R.string.recordings_default_file_format,
            getDefaultRecordingName(context), count.toString(), "${currFreq.frequencyFormat(context)}.aac")
}
