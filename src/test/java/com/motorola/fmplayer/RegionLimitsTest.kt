/*
 * Checks the band limits CurrentRegion reports for the region set on it, and the region indexes
 * FMRegions gives with and without custom band support. Both are shared singletons, so resetRegion
 * puts back region 16 and no custom band after each test; each test then starts from the same
 * state.
 */
package com.motorola.fmplayer

import com.motorola.fmplayer.region.FMRegions
import com.motorola.fmplayer.service.ServiceFeatures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RegionLimitsTest {

    @After
    fun resetRegion() {
        CurrentRegion.currentRegion = FMRegions.getRegion(16)
        ServiceFeatures.isCustomBandSupported = false
    }

    @Test
    fun currentRegionGivesTheBandLimitsAndFallsBackWithoutOne() {
        assertEquals(87500, CurrentRegion.getMinFrequency())
        CurrentRegion.currentRegion = FMRegions.getRegion(3)
        assertEquals(76000, CurrentRegion.getMinFrequency())
        assertEquals(95000, CurrentRegion.getMaxFrequency())
        // With no region set, the limits fall back to 87500..108000.
        CurrentRegion.currentRegion = null
        assertEquals(87500, CurrentRegion.getMinFrequency())
        assertEquals(108000, CurrentRegion.getMaxFrequency())
    }

    @Test
    fun customBandRegionsAreOfferedOnlyWhenSupported() {
        // Without custom band support, id 19 is not offered (-1). Turning support on moves id 17
        // from index 17 to 18 and makes 20 regions available.
        assertEquals(-1, FMRegions.getRegionArrayIndexById(19))
        assertEquals(17, FMRegions.getRegionArrayIndexById(17))
        ServiceFeatures.isCustomBandSupported = true
        assertEquals(18, FMRegions.getRegionArrayIndexById(17))
        assertEquals(20, FMRegions.getAvailableRegionsList().size)
    }
}
