/*
 * Holds the active tuning region process-wide and gives its frequency bounds, falling back to
 * 87500 and 108000 when no region is set.
 */
package com.motorola.fmplayer

import com.motorola.fmplayer.region.FMRegions
import com.motorola.fmplayer.region.Region

object CurrentRegion {

    /**
     * Starts as FMRegions.getRegion(16) and can be reassigned or nulled by callers.
     */
    var currentRegion: Region? = FMRegions.getRegion(16)

    fun getMaxFrequency(): Int {
        return currentRegion?.maxFreq ?: 108000
    }

    fun getMinFrequency(): Int {
        return currentRegion?.minFreq ?: 87500
    }
}
