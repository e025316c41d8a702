/*
 * Gathers preset usage figures for a checkin report. loadPresetsSize snapshots the station count
 * of each non-empty preset, and loadPresetClick records a flag. getTuples turns both into
 * key/value pairs, and reset clears them between reports.
 */
package com.motorola.fmplayer.checkin

import com.motorola.fmplayer.preset.PresetInteractor
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Vector

class PresetsCheckinData : KoinComponent {

    private val presetsInteractor: PresetInteractor by inject()

    private var loadPresetClicked = false

    companion object {
        private const val KEY_PRESET_SIZE_LIST = "psl"
        private const val KEY_LOAD_PRESET_CLICKED = "lpc"
    }

    private val presetsListSize = ArrayList<Int>()

    /**
     * When no presets exist, the current preset stands in; e.g. presets with 5, 0 and 3 stations
     * give [5, 3], since zero-station presets are dropped.
     */
    fun loadPresetsSize() {
        presetsListSize.clear()
        val presetsList = presetsInteractor.getPresets().ifEmpty {
            listOf(presetsInteractor.getCurrentPreset())
        }.map {
            it.stations.size
        }.filter {
            it > 0
        }
        presetsListSize.addAll(presetsList)
    }

    fun loadPresetClick() {
        loadPresetClicked = true
    }

    fun reset() {
        presetsListSize.clear()
        loadPresetClicked = false
    }

    fun getTuples() : Collection<KeyValuePair> {
        val tuples = Vector<KeyValuePair>()
        // Each key is emitted only when it has data, so an empty snapshot with no click yields an
        // empty collection.
        if(presetsListSize.isNotEmpty()) {
            tuples.add(KeyValuePair(KEY_PRESET_SIZE_LIST, presetsListSize.toCompressedString()))
        }
        if(loadPresetClicked) {
            tuples.add(KeyValuePair(KEY_LOAD_PRESET_CLICKED, "1"))
        }
        return tuples
    }
}
