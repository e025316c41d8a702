/*
 * Moves the stored FM region preference to a portable region at most once, based on the SIM
 * country code. It reads the "fm" value (16 when absent) and asks FMLocales for a ported region.
 * Only if the port flag still holds 1 (also its default) and a port exists does it write the new
 * region and set the flag to 0, so later calls change nothing.
 */
package com.motorola.fmplayer.region

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.motorola.fmplayer.model.FMLocales
import com.motorola.fmplayer.utils.Logger

/**
 * Helper class for fm region ports and migrations
 */
class FMRegionMigration {

    fun portRegionIfNeeded(sPrefs: SharedPreferences, context: Context) {
        val fmRegion: Int = sPrefs.getInt(
                "fm", 16
        )
        val mcc: String = FMLocales.getCountryCodeFromSIM(context)
        // A result of -1 means there is no port for this region and country, and the preferences
        // stay untouched.
        val portedRegion: Int = FMLocales.getPortableRegion(fmRegion, mcc)
        val isCustomBandNeeded: Int = sPrefs.getInt(
                PORT_TO_CUSTOM_BAND_NEEDED, FM_PORT_TO_CUSTOM_BAND_NEEDED
        )

        if ((isCustomBandNeeded == FM_PORT_TO_CUSTOM_BAND_NEEDED) &&
                (portedRegion != -1)) {

            if (Logger.DEBUG) {
                Log.d(TAG, "Region ported form $fmRegion to $portedRegion")
            }

            sPrefs.edit()
                .putInt("fm", portedRegion)
                .putInt(PORT_TO_CUSTOM_BAND_NEEDED, FM_PORT_TO_CUSTOM_BAND_FALSE)
                .apply()
        }
    }

    companion object {

        private val TAG = Logger.getTag()

        private const val FM_PORT_TO_CUSTOM_BAND_NEEDED = 1
        private const val FM_PORT_TO_CUSTOM_BAND_FALSE = 0
        private const val PORT_TO_CUSTOM_BAND_NEEDED = "port_to_custom_band_needed"
    }
}
