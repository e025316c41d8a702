/*
 * Checks three FMUtils helpers against a fresh Robolectric application. They are the
 * seek-by-favourites toggle and the preference it writes, the one-time seek-mode notice, and
 * whether the FM radio service resolves.
 */
package com.motorola.fmplayer.utils

import android.content.ComponentName
import android.content.IntentFilter
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FMUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationToggleSwitchesTheSeekModeSettingBothWays() {
        // With nothing stored, seeking by favourites starts off.
        assertFalse(FMUtils.isSeekByFavoriteEnable(context))
        FMUtils.toggleLockScreenSeekBehaviorDefault(context)
        assertTrue(FMUtils.isSeekByFavoriteEnable(context))
        val settingKey = context.getString(R.string.pref_seek_by_favorites_key)
        // The toggle writes the default shared preferences under the same key that
        // MotoFMPlayerServiceTest sets directly.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(settingKey, false))
        FMUtils.toggleLockScreenSeekBehaviorDefault(context)
        assertFalse(FMUtils.isSeekByFavoriteEnable(context))
    }

    @Test
    fun seekModeWhatsNewIsShownOnce() {
        // The first call itself uses up the notice, so the second returns false.
        assertTrue(FMUtils.getShowSeekModeWhatsNew(context))
        assertFalse(FMUtils.getShowSeekModeWhatsNew(context))
    }

    @Test
    fun fmServiceIsAvailableOnlyWhenThePhonesFmServiceResolves() {
        // No service is registered at first, so the check is false.
        assertFalse(FMUtils.isFMServiceAvailable(context))
        val fmService = ComponentName("com.motorola.android.fmradio", "com.motorola.android.fmradio.FMRadioService")
        // Both the service component and a filter for its FMRADIO_SERVICE action are registered
        // before it reports available.
        shadowOf(context.packageManager).addServiceIfNotPresent(fmService)
        shadowOf(context.packageManager).addIntentFilterForService(
            fmService, IntentFilter("com.motorola.android.fmradio.FMRADIO_SERVICE"))
        assertTrue(FMUtils.isFMServiceAvailable(context))
    }
}
