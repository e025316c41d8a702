/*
 * Holds a fixed in-memory table of FM regions, each with an id, a name resource, a band, a
 * frequency range, an emphasis and a step value. getRegion looks up ids across the whole table.
 * The list, name and index methods apply the same filter, which drops band 4 regions unless
 * ServiceFeatures.isCustomBandSupported. Because of that shared filter, an index from
 * getRegionArrayIndexById points at the same region in getAvailableRegionsList and in the names
 * list.
 */
package com.motorola.fmplayer.region

import android.content.Context
import com.motorola.fmplayer.R
import com.motorola.fmplayer.service.ServiceFeatures

object FMRegions {
    /**
     * Ids do not follow list order: 19 comes before 17 and 18, so an id is not a position. Id 19
     * is the only band 4 entry here, so it is the one the filters remove.
     */
    private val availableRegions = mutableListOf(
            Region(0, R.string.fm_region_africa, 1, 87500, 108000,
                    50, 100),
            Region(1, R.string.fm_region_asia, 1, 87500, 108000, 50,
                    100),
            Region(2, R.string.fm_region_asia_indonesia,
                    2, 87500, 108000, 50, 50),
            Region(3, R.string.fm_region_asia_japan, 3, 76000, 95000,
                    75, 100),
            Region(4, R.string.fm_region_asia_south_korea,
                    1, 87500, 108000, 50, 100),
            Region(5, R.string.fm_region_asia_thailand, 2,
                    87500, 108000, 50, 50),
            Region(6, R.string.fm_region_australia, 1, 87500,
                    108000, 50, 100),
            Region(7, R.string.fm_region_canada_mexico, 1, 87500,
                    108000, 50, 100),
            Region(8, R.string.fm_region_caribbean, 1, 87500,
                    108000, 50, 100),
            Region(9, R.string.fm_region_europe, 1, 87500,
                    108000, 50, 100),
            Region(10, R.string.fm_region_europe_germany,
                    2, 87500, 108000, 50, 50),
            Region(11, R.string.fm_region_europe_greece,
                    2, 87500, 108000, 50, 50),
            Region(12, R.string.fm_region_europe_italy, 2,
                    87500, 108000, 50, 50),
            Region(13, R.string.fm_region_europe_switzerland,
                    2, 87500, 108000, 50, 50),
            Region(14, R.string.fm_region_india, 1, 87500, 108000,
                    50, 100),
            Region(15, R.string.fm_region_russia, 1, 87500,
                    108000, 50, 100),
            Region(16, R.string.fm_region_south_america,
                    1, 87500, 108000, 50, 100),
            Region(19, R.string.fm_region_south_america_brazil,
                    4, 76000, 108000, 50, 100),
            Region(17, R.string.fm_region_south_america_colombia,
                    1, 87500, 108000, 50, 100),
            Region(18, R.string.fm_region_usa, 1, 87500, 108000,
                    50, 100)
    )

    fun getAvailableRegions(): MutableList<Region> {
        // Returns the backing list itself, so any change a caller makes alters every lookup in
        // this object.
        return availableRegions
    }

    fun getRegion(regionId: Int): Region? {
        // Returns null for an id that is not in the table, such as 20.
        return availableRegions.firstOrNull { it.regionId == regionId }
    }

    // Regions on band 4 are only offered when custom band is supported
    fun getAvailableRegionsNamesList(context: Context): Array<String> {
        return availableRegions
            .filter { ServiceFeatures.isCustomBandSupported || it.band != 4 }
            .map { context.resources.getString(it.name) }
            .toTypedArray()
    }

    fun getAvailableRegionsList(): Array<Region> {
        return availableRegions
            .filter { ServiceFeatures.isCustomBandSupported || it.band != 4 }
            .toTypedArray()
    }

    /**
     * Example: without custom band support, id 19 is filtered out, so its index is -1, and id 17
     * is at index 17; with support, id 17 is at index 18. An unknown id gives getRegion null, and
     * indexOf(null) returns -1.
     */
    fun getRegionArrayIndexById(regionId: Int): Int {
        val regions = availableRegions.filter {
            (ServiceFeatures.isCustomBandSupported || it.band != 4)
        }
        return regions.indexOf(getRegion(regionId))
    }
}
