/*
 * Creates and completes audio recording entries in the MediaStore audio collection on the chosen
 * storage volume. getVolume picks the SD card volume when external storage is preferred and a card
 * is mounted, and the primary volume otherwise. getNewRecordingUri uses that volume to find an
 * unused file name, saves the next counter value and inserts a pending entry. setRecordingFinished
 * is meant to follow once writing ends, clearing the pending flag. The SD-card and legacy
 * directory lookups here all return null.
 */
package com.motorola.fmplayer.recording

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.MediaStore.Audio
import android.util.Log
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.frequencyFormat
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Recording routines use ScopedStorage API and must be at least Android Q
 */
@TargetApi(Build.VERSION_CODES.Q)
class FMRecordingUtilsMediaImpl : FMRecordingUtils(), KoinComponent {
    companion object {
        private val TAG = Logger.getTag()
    }

    private val fileSystemHelper: FileSystemHelper by inject()

    override fun getNewRecordingUri(context: Context, currFreq: Int): Uri? {
        val resolver = context.contentResolver
        val prefs: SharedPreferences = context.getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE)
        // The counter is stored in private preferences and starts at 1 when no value has been
        // saved yet.
        var recordingCount = prefs.getInt("recording_count", 1)
        val volume = getVolume(context)
        val collection = Audio.Media.getContentUri(volume)

        var fileName: String = getRecordingFileName(context, recordingCount, currFreq)

        // Each loop pass moves the count up until no file with that name exists in the collection.
        // For example, if the saved count is 3 and files 3 and 4 already exist, the loop settles
        // on 5 and stores 6.
        while (fileSystemHelper.findInPath(context, collection, fileName)) {
            fileName = getRecordingFileName(context, ++recordingCount, currFreq)
        }
        prefs.edit().putInt("recording_count", recordingCount + 1).apply()

        if (Logger.DEBUG) Log.d(TAG, "New recording file name = ${FileSystemHelper.RELATIVE_PATH}/$fileName")

        val newSongDetails = ContentValues()
        newSongDetails.put(Audio.Media.RELATIVE_PATH, FileSystemHelper.RELATIVE_PATH)
        newSongDetails.put(Audio.Media.DISPLAY_NAME, fileName)
        newSongDetails.put(Audio.Media.MIME_TYPE, "audio/aac")
        // The entry stays pending until setRecordingFinished clears this flag.
        newSongDetails.put(Audio.Media.IS_PENDING, true)
        // Returns null when the insert fails, and callers then get no URI to write to.
        return resolver.insert(collection, newSongDetails)
    }

    override fun setRecordingFinished(context: Context, uri: Uri) : Uri? {
        val recSpecs = ContentValues()
        recSpecs.put(Audio.Media.IS_PENDING, false)
        try {
            context.contentResolver.update(uri, recSpecs, null, null)
        } catch (e: IllegalArgumentException) {
            // The failure is only logged, and the same uri is still returned.
            Log.e(TAG, "Error removing pending flag from $uri")
        }
        return uri
    }

    override fun getPrimaryStorageRecordingDirectory(): Uri {
        return Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }

    override fun getSDCardRecordingDirectory(context: Context): Uri? {
        return null
    }

    override fun getAvailableRecordingDirectory(context: Context) : Uri? {
        return Audio.Media.getContentUri(getVolume(context))
    }

    override fun getLegacyPrimaryDirectory(): Uri? {
        return null
    }

    override fun getLegacySDCardDirectory(context: Context): Uri? {
        return null
    }

    override fun getLegacySDCardFSDirectory(context: Context): Uri? {
        return null
    }

    private fun getSDCardVolume(context: Context): String? {
        // Takes the first external volume that is not the primary one, or null if there is none.
        return MediaStore.getExternalVolumeNames(context).find { it != MediaStore.VOLUME_EXTERNAL_PRIMARY }
    }

    private fun getInternalVolume() = MediaStore.VOLUME_EXTERNAL_PRIMARY

    private fun getVolume(context: Context): String {
        var result: String? = null
        if(fileSystemHelper.isExternalStoragePreferred(context) && fileSystemHelper.isSDCardMounted(context)) {
            result = getSDCardVolume(context)
        } else {
            result = getInternalVolume()
        }
        // Falls back to the primary volume when SD storage was chosen but no secondary volume name
        // was found.
        return result ?: getInternalVolume()
    }

    private fun getRecordingFileName(context: Context, count: Int, currFreq: Int) : String {
        return (context.getString(R.string.recordings_default_file_format,
            getDefaultRecordingName(context), count.toString(), "${currFreq.frequencyFormat(context)}.aac"))
    }
}
