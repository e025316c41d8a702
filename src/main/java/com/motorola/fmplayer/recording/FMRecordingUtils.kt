package com.motorola.fmplayer.recording

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.CustomToast
import com.motorola.fmplayer.utils.Logger
import java.util.concurrent.TimeUnit

abstract class FMRecordingUtils {
    companion object {
        private val TAG = Logger.getTag()
        fun get(): FMRecordingUtils {
            // Android Q and above use the MediaStore implementation; older releases use
            // FMRecordingUtilsScopedImpl.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FMRecordingUtilsMediaImpl()
            } else {
                FMRecordingUtilsScopedImpl()
            }
        }
    }

    fun getDefaultRecordingName(context: Context): String {
        // The stored preference can be null, so an empty name is returned rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.pref_default_rec_name_key), context.getString(R.string.recordings_default_name)
        ) ?: ""
    }

    /**
     * This method will show the maximum recording time in a toast format
     * if the Maximum recording time is <= threshold (3 hours) or needToShow is set to true
     */
    fun showRecordingTimeToastIfNeeded(context: Context, needToShow: Boolean) {
        val maximumRecordingTimeInSeconds = getMaximumRecordingTimeInSeconds(context)
        if(Logger.DEBUG) Log.d(TAG, "Remaining time = " + DateUtils.formatElapsedTime(maximumRecordingTimeInSeconds))
        // Three hours is 10800 seconds, so the toast appears at or below that limit, or whenever
        // the caller forces it.
        if(needToShow || maximumRecordingTimeInSeconds <= TimeUnit.HOURS.toSeconds(3)) {
            CustomToast(context, DateUtils.formatElapsedTime(maximumRecordingTimeInSeconds), Toast.LENGTH_SHORT)
        }
    }

    private val fileSystemHelper: FileSystemHelper by lazy { StorageDependencies().fileSystemHelper }

    private fun getMaximumRecordingTimeInSeconds(context: Context): Long {
        var maxRecordingTime: Long = 0
        // Reserve >= 25MB for available & free space
        getAvailableRecordingDirectory(context)?.let {
            // 25600 KB (25MB) is held back. For example, 1048576 KB free leaves 1022976 KB, which
            // is 63936 seconds at 16 KB per second (the recorder's 128 kbit/s).
            val availableSpaceInKB = fileSystemHelper.getAvailableSpaceInKB(context, it)

            if(availableSpaceInKB != -3L && availableSpaceInKB != -1L && availableSpaceInKB != -2L) {
                // Get maximum recording time in sec for available space
                maxRecordingTime = maxOf(availableSpaceInKB - 25600, 0) / 16
            }
        }
        // Stays 0 when no recording directory is available.
        return maxRecordingTime
    }

    fun hasRecordingSpaceAvailable(context: Context): Boolean {
        getAvailableRecordingDirectory(context)?.let {
            return fileSystemHelper.isPathAvailable(context, it)
        }
        // Reports no space when no recording directory can be resolved.
        return false
    }

    abstract fun getNewRecordingUri(context: Context, currFreq: Int): Uri?
    abstract fun setRecordingFinished(context: Context, uri: Uri): Uri?
    abstract fun getAvailableRecordingDirectory(context: Context): Uri?
    abstract fun getSDCardRecordingDirectory(context: Context): Uri?
    abstract fun getPrimaryStorageRecordingDirectory(): Uri
    abstract fun getLegacyPrimaryDirectory(): Uri?
    abstract fun getLegacySDCardDirectory(context: Context): Uri?
    abstract fun getLegacySDCardFSDirectory(context: Context): Uri?
}
