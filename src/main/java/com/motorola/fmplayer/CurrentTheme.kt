/*
 * Keeps the app-wide light-theme and favorite-icon flags, derived from default shared preferences
 * and the system night mode, and tells registered listeners when they change. init reads the
 * preference keys and values from string resources, computes the initial flags and registers the
 * object for preference changes, so it must run before setUiMode or any preference edit arrives.
 * Preference edits reach onSharedPreferenceChanged, which recomputes one flag and calls
 * onThemeChanged on each listener. System night-mode changes reach setUiMode, which sends a local
 * SYSTEM_THEME_CHANGED broadcast and calls onSystemThemeChanged only when the effective light flag
 * flips.
 */
package com.motorola.fmplayer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.utils.Logger

object CurrentTheme : SharedPreferences.OnSharedPreferenceChangeListener {
    private val TAG = Logger.getTag()

    /**
     * Filled from string resources in init; reading any of these before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var themeKey: String
    private lateinit var darkThemeValue: String
    private lateinit var lightThemeValue: String
    private lateinit var favoriteIconKey: String
    private lateinit var heartFavoriteIconValue: String
    private lateinit var starFavoriteIconValue: String

    interface OnThemeChangeListener {
        /**
         * Receives both current flags after a preference edit, while onSystemThemeChanged carries
         * no values, so implementations read isLightTheme themselves.
         */
        fun onThemeChanged(isLightTheme: Boolean, isFavoriteIconStar: Boolean)
        fun onSystemThemeChanged()
    }

    fun init(context: Context) {
        themeKey = context.getString(R.string.pref_theme_key)
        darkThemeValue = context.getString(R.string.pref_theme_dark_value)
        lightThemeValue = context.getString(R.string.pref_theme_light_value)
        favoriteIconKey = context.getString(R.string.pref_favorites_key)
        heartFavoriteIconValue = context.getString(R.string.pref_favorites_hearts_value)
        starFavoriteIconValue = context.getString(R.string.pref_favorites_stars_value)

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing theme preference falls back to the dark value, so a fresh install starts with
        // isLightTheme false.
        val lightTheme: String? =
            defaultSharedPreferences.getString(themeKey, darkThemeValue)
        isSystemDarkMode = (context.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // System dark mode overrides a stored light preference: system dark with preference light
        // gives false, while system light with preference light gives true.
        isLightTheme = if (!isSystemDarkMode) {
            lightTheme == lightThemeValue
        } else false
        val favoriteIcon: String? =
            defaultSharedPreferences.getString(favoriteIconKey, heartFavoriteIconValue)
        isFavoriteIconStar = favoriteIcon == starFavoriteIconValue
        // From here on, preference edits arrive in onSharedPreferenceChanged.
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (Logger.DEBUG) Log.d(TAG, "Current theme on startup is [$lightTheme] and favorite icon is [$favoriteIcon]")
    }

    private val listeners: MutableSet<OnThemeChangeListener> = mutableSetOf()

    @Synchronized
    fun registerOnThemeChangeListener(listener: OnThemeChangeListener) {
        if (listeners.add(listener)) {
            if (Logger.DEBUG) Log.v(TAG, "registerOnThemeChangeListener: [$listener] registered")
        } else {
            if (Logger.DEBUG) Log.w(TAG, "registerOnThemeChangeListener: [$listener] already registered")
        }
    }

    @Synchronized
    fun unregisterOnThemeChangeListener(listener: OnThemeChangeListener) {
        if (listeners.remove(listener)) {
            if (Logger.DEBUG) Log.v(TAG, "unregisterOnThemeChangeListener: [$listener] unregistered")
        } else {
            if (Logger.DEBUG) Log.w(TAG, "unregisterOnThemeChangeListener: [$listener] not found")
        }
    }

    @Synchronized
    private fun notifyThemeChanged() {
        if (Logger.DEBUG) Log.v(TAG, "notifyThemeChanged() called")

        // The lock is held while iterating, and callbacks must not register or unregister
        // listeners, since that changes the set being iterated.
        for (listener in listeners) {
            listener.onThemeChanged(isLightTheme, isFavoriteIconStar)
        }
    }

    @Synchronized
    private fun notifySystemThemeChanged() {
        if (Logger.DEBUG) Log.v(TAG, "notifySystemThemeChanged() called")

        for (listener in listeners) {
            listener.onSystemThemeChanged()
        }
    }

    /**
     * Volatile so threads reading these flags without the lock see the last write.
     */
    @Volatile
    @JvmStatic
    var isLightTheme: Boolean = false
        private set

    @Volatile
    @JvmStatic
    var isFavoriteIconStar: Boolean = false
        private set

    /**
     * Holds the night mode last seen by init or setUiMode.
     */
    @JvmStatic
    var isSystemDarkMode: Boolean = false
        private set

    fun setUiMode(context: Context, isSystemDarkThemeSet: Boolean) {
        // A call with the mode already stored does nothing, not even the broadcast.
        if (isSystemDarkMode != isSystemDarkThemeSet) {
            // Sent on every system mode change, even when the effective theme stays dark because
            // the preference is dark.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(SYSTEM_THEME_CHANGED)
            )
            isSystemDarkMode = isSystemDarkThemeSet
            val defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val lightTheme: String? =
                defaultSharedPreferences.getString(themeKey, darkThemeValue)
            val wasLightTheme = this.isLightTheme
            this.isLightTheme = if (!isSystemDarkThemeSet) {
                lightTheme == lightThemeValue
            } else {
                false
            }
            // Example: preference dark and system switching to light leaves isLightTheme false, so
            // onSystemThemeChanged is not called.
            if (this.isLightTheme != wasLightTheme) {
                notifySystemThemeChanged()
            }

        }
    }

    /**
     * Keys other than the two stored in init are ignored, and a null key matches neither branch.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            themeKey -> {
                val theme = preferences?.getString(themeKey, darkThemeValue)
                if (Logger.DEBUG) Log.d(TAG, "Theme preference changed to [$theme]")
                // Same rule as init: system dark mode wins over a stored light preference.
                isLightTheme = !isSystemDarkMode && theme == lightThemeValue
                notifyThemeChanged()
            }
            favoriteIconKey -> {
                val icon = preferences?.getString(favoriteIconKey, heartFavoriteIconValue)
                if (Logger.DEBUG) Log.d(TAG, "Favorite icon preference changed to [$icon]")
                isFavoriteIconStar = icon == starFavoriteIconValue
                // Listeners get onThemeChanged even when the new icon value yields the same flag.
                notifyThemeChanged()
            }
        }
    }

    /**
     * Action of the local broadcast sent by setUiMode; receivers register for it with
     * LocalBroadcastManager.
     */
    const val SYSTEM_THEME_CHANGED: String = "system_theme_changed"
}
