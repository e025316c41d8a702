package com.motorola.fmplayer.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.R

/**
 * App-wide flags kept in preferences, and the checks for the phone's FM service. The flags live in
 * the app's "fmradio.FMPlayer" store; the seek mode is a user setting and lives in the default
 * store that the settings screen edits.
 */
object FMUtils {

    private const val PREFS_NAME = "fmradio.FMPlayer"
    private const val KEY_ANTENNA_BUSY = "antenna_busy"
    private const val KEY_SHOW_SEEK_MODE_WHATS_NEW = "show_seek_mode_whats_new"
    private const val KEY_MULTI_SKIN_STARTUP_COUNT = "multi_skin_startup_count"

    private const val FM_SERVICE_ACTION = "com.motorola.android.fmradio.FMRADIO_SERVICE"
    private const val FM_SERVICE_PACKAGE = "com.motorola.android.fmradio"
    private const val FM_SERVICE_CLASS = "com.motorola.android.fmradio.FMRadioService"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getInt(context: Context, key: String, defaultValue: Int): Int = prefs(context).getInt(key, defaultValue)

    @JvmStatic
    fun setInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /** True when the phone's FM system service, the one MotoFMPlayerService binds, is installed. */
    @JvmStatic
    fun isFMServiceAvailable(context: Context): Boolean {
        val intent = Intent(FM_SERVICE_ACTION).setClassName(FM_SERVICE_PACKAGE, FM_SERVICE_CLASS)
        return context.packageManager.resolveService(intent, 0) != null
    }

    @JvmStatic
    fun isAntennaBusy(context: Context): Boolean = prefs(context).getBoolean(KEY_ANTENNA_BUSY, false)

    @JvmStatic
    fun isSeekByFavoriteEnable(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.pref_seek_by_favorites_key), false)

    /** Switches seek between the tuner and the favourites (the notification's favourite button). */
    @JvmStatic
    fun toggleLockScreenSeekBehaviorDefault(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.pref_seek_by_favorites_key), !isSeekByFavoriteEnable(context))
            .apply()
    }

    /** True once: the seek-mode what's-new is shown a single time, so reading it clears it. */
    @JvmStatic
    fun getShowSeekModeWhatsNew(context: Context): Boolean {
        val show = prefs(context).getBoolean(KEY_SHOW_SEEK_MODE_WHATS_NEW, true)
        if (show) {
            prefs(context).edit().putBoolean(KEY_SHOW_SEEK_MODE_WHATS_NEW, false).apply()
        }
        return show
    }

    /** Successful power-ons counted for the themes what's-new; -1 means counting is off. */
    @JvmStatic
    fun getMultiSkinStartupCount(context: Context): Int = prefs(context).getInt(KEY_MULTI_SKIN_STARTUP_COUNT, 0)

    @JvmStatic
    fun setMultiSkinStartupCount(context: Context, count: Int) {
        prefs(context).edit().putInt(KEY_MULTI_SKIN_STARTUP_COUNT, count).apply()
    }

    /** A mail to write feedback in; the caller handles a phone without a mail app. */
    @JvmStatic
    fun getMotoFeedbackIntent(context: Context): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject))
}
