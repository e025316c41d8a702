package com.motorola.fmplayer.model

import android.content.Context
import android.telephony.TelephonyManager
import com.motorola.fmplayer.service.ServiceFeatures

/**
 * FM regions (the ids of region/FMRegions) chosen from the SIM's mobile country code (MCC).
 */
object FMLocales {

    private const val MCC_BRAZIL = "724"
    private const val REGION_SOUTH_AMERICA = 16
    private const val REGION_BRAZIL = 19

    /** Countries with a region of their own. */
    private val regionByMcc = mapOf(
        "202" to 11, "222" to 12, "228" to 13, "262" to 10, "250" to 15,
        "302" to 7, "334" to 7, "310" to 18, "311" to 18, "312" to 18, "313" to 18, "316" to 18,
        "404" to 14, "405" to 14, "406" to 14, "440" to 3, "441" to 3, "450" to 4,
        "510" to 2, "520" to 5, "505" to 6, "732" to 17
    )

    /** Everyone else by the MCC's first digit (its ITU zone). */
    private val regionByZone = mapOf('2' to 9, '3' to 8, '4' to 1, '5' to 1, '6' to 0, '7' to REGION_SOUTH_AMERICA)

    /**
     * Regions that an older version stored before a custom-band region existed for the country:
     * customRegionIndex is the stored region, portableRegionIndex the one it moves to.
     */
    private val customRegionsByMcc = mapOf(
        MCC_BRAZIL to listOf(CustomRegionConfig(REGION_SOUTH_AMERICA, REGION_BRAZIL))
    )

    /** The SIM's MCC, or "" without a SIM. */
    fun getCountryCodeFromSIM(context: Context): String {
        val operator = context.getSystemService(TelephonyManager::class.java)?.simOperator ?: ""
        return if (operator.length >= 3) operator.substring(0, 3) else ""
    }

    /** The region id for the SIM's country, or -1 without a SIM or for an unknown code. */
    fun getRegionIndexFromSIM(context: Context): Int {
        val mcc = getCountryCodeFromSIM(context)
        if (mcc == MCC_BRAZIL) {
            // Brazil's own region needs the tuner's custom band (76-108 MHz).
            return if (ServiceFeatures.isCustomBandSupported) REGION_BRAZIL else REGION_SOUTH_AMERICA
        }
        return regionByMcc[mcc] ?: mcc.firstOrNull()?.let { regionByZone[it] } ?: -1
    }

    /** The region that the stored regionId moves to for this MCC, or -1 when it stays. */
    fun getPortableRegion(regionId: Int, mcc: String): Int {
        val config = customRegionsByMcc[mcc]?.firstOrNull { it.customRegionIndex == regionId }
        return config?.portableRegionIndex?.takeIf { ServiceFeatures.isCustomBandSupported } ?: -1
    }
}
