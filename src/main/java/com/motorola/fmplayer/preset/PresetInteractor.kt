/*
 * Declares the preset store that the screens depend on. It covers the current preset, the full
 * list of presets and the stations inside a preset, and several of these can be read either
 * directly or as LiveData streams. findStationWithName declares two exceptions: one for an empty
 * favorites list and one for a name that matches no station.
 */
package com.motorola.fmplayer.preset

import androidx.lifecycle.LiveData

interface PresetInteractor {

  fun getCurrentPreset(): Preset
  fun getCurrentPresetStream(): LiveData<Preset>

  @Throws(NoFavoritesForTuneException::class, NoFrequencyMatchForNameException::class)
  fun findStationWithName(stationName: String) : PresetStation

  fun getFavoriteStation(): PresetStation?
  fun incrementTuneCount(frequency: Int)

  fun setCurrentPreset(presetId: Long)
  fun resetAndLoadDefaultPreset()

  fun getPresetsStream(): LiveData<List<Preset>>
  fun getCurrentPresetStationsStream(): LiveData<List<PresetStation>>
  fun getValidName(suggestedName: String): String

  /* PRESETS */
  fun getPresets(): List<Preset>
  fun savePreset(preset: Preset): Preset
  fun loadPreset(preset: Preset): Preset
  fun removePreset(presetId: Long): Int

  /* PRESET STATION */
  fun addStation(presetStation: PresetStation, presetId: Long): PresetStation
  fun removeStation(frequency: Int, presetId: Long): Int
  fun getLastId(): Int
}
