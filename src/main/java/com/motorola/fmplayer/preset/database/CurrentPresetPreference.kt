/*
 * Keeps the current preset id under one key of the default shared preferences, read directly or as
 * a LiveData stream. The stream loads the stored value when it gains observers, then follows
 * changes through a listener registered only while it is active.
 */
package com.motorola.fmplayer.preset.database

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData

class CurrentPresetPreference(
    context: Context
) : CurrentPresetStore {

    private val preference = PreferenceManager.getDefaultSharedPreferences(context)

    override fun setCurrentPreset(presetId: Long) {
        preference.edit()
            .putLong(KEY_CURRENT_PRESET, presetId)
            .apply()
    }

    /**
     * Falls back to 0 when no preset id has been stored yet.
     */
    override fun getCurrentPreset(): Long = preference.getLong(KEY_CURRENT_PRESET, 0)

    override fun getCurrentPresetStream(): LiveData<Long> = object : LiveData<Long>() {

        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { shared, key ->
            if (KEY_CURRENT_PRESET == key)
                value = shared.getLong(KEY_CURRENT_PRESET, 0)
        }

        override fun onActive() {
            super.onActive()
            value = preference.getLong(KEY_CURRENT_PRESET, 0)
            // Registered after the first read so that later writes to the key reach observers;
            // onInactive removes it.
            preference.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun onInactive() {
            super.onInactive()
            preference.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    companion object {
        private const val KEY_CURRENT_PRESET = "current_preset"
    }
}
