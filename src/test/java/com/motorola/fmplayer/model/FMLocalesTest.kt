/*
 * Checks that the SIM operator decides the FM region index, and that a stored region moves to its
 * custom-band counterpart only once the tuner reports custom band support. Both tests set the
 * operator through Robolectric's TelephonyManager shadow and flip the global
 * ServiceFeatures.isCustomBandSupported flag, which the @After method clears again.
 */
package com.motorola.fmplayer.model

import android.content.Context
import android.telephony.TelephonyManager
import com.motorola.fmplayer.region.FMRegionMigration
import com.motorola.fmplayer.service.ServiceFeatures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FMLocalesTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun simOperator(operator: String) =
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimOperator(operator)

    @After
    fun noCustomBand() {
        // The flag is global state, and leaving it true would change the region every later test
        // computes.
        ServiceFeatures.isCustomBandSupported = false
    }

    @Test
    fun simCountryPicksItsRegion() {
        // An empty operator gives -1, the no-region result.
        simOperator("")
        assertEquals(-1, FMLocales.getRegionIndexFromSIM(context))
        simOperator("26201")
        assertEquals(10, FMLocales.getRegionIndexFromSIM(context))
        simOperator("20801")
        assertEquals(9, FMLocales.getRegionIndexFromSIM(context))
        simOperator("72406")
        assertEquals(16, FMLocales.getRegionIndexFromSIM(context))
        // The operator is the same as before, but with custom band support the index becomes 19
        // instead of 16.
        ServiceFeatures.isCustomBandSupported = true
        assertEquals(19, FMLocales.getRegionIndexFromSIM(context))
    }

    @Test
    fun storedRegionMovesToTheCustomBandRegionOnceTheTunerHasIt() {
        // This is the preference file and key the migration reads and writes; the stored 16
        // matches what the 72406 operator yields without custom band.
        val prefs = context.getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE)
        prefs.edit().putInt("fm", 16).apply()
        simOperator("72406")

        FMRegionMigration().portRegionIfNeeded(prefs, context)
        // Without custom band support the migration leaves the stored value alone.
        assertEquals(16, prefs.getInt("fm", -1))

        ServiceFeatures.isCustomBandSupported = true
        // A second run on the same preferences, now with support, rewrites 16 to 19.
        FMRegionMigration().portRegionIfNeeded(prefs, context)
        assertEquals(19, prefs.getInt("fm", -1))
    }
}
