package com.motorola.fmplayer.preset

/**
 * A null name means no custom name was set; frequency is always required.
 */
data class PresetStation(
        /** Frequency value of this preset station */
        val frequency: Int,
        /** Custom name for this preset station */
        val name: String? = null
)
