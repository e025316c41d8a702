package com.motorola.fmplayer.region

import androidx.annotation.StringRes

/**
 * Data class for holding FM region variables
 */
data class Region(
    var regionId: Int,
    @StringRes
    val name: Int,
    val band: Int,
    val minFreq: Int,
    val maxFreq: Int,
    val emphasis: Int,
    val steps: Int
)
