/*
 * Contract for saving, reading and observing the current preset id.
 */
package com.motorola.fmplayer.preset.database

import androidx.lifecycle.LiveData

interface CurrentPresetStore {
    fun setCurrentPreset(presetId: Long)
    fun getCurrentPreset(): Long
    fun getCurrentPresetStream(): LiveData<Long>
}
