/*
 * Checks GoogleAssistantActions.isSupported against the device maker and the default locale,
 * building a fresh checker over GoogleAssistantSupportedDevices for each check. Tests change
 * Robolectric's Build fields and the default Locale, and the locale is put back after each test.
 */
package com.motorola.fmplayer.assistantactions

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

/** Where voice actions are offered: the maker's phones, in the supported locales. */
@RunWith(RobolectricTestRunner::class)
class GoogleAssistantActionsTest {

    /**
     * Captured when the test instance is created, before any test changes it, so restoreLocale can
     * put it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun supported() = GoogleAssistantActions(GoogleAssistantSupportedDevices()).isSupported()

    @Test
    fun robolectricIsNoSupportedDevice() {
        Locale.setDefault(Locale.US)
        assertFalse(supported())
    }

    @Test
    fun makersPhoneIsSupportedInASupportedLocaleOnly() {
        ShadowBuild.setManufacturer("Motorola")
        Locale.setDefault(Locale("es", "MX"))
        assertTrue(supported())
        // Same maker, but the Japanese locale and the plain German locale are not among the
        // supported ones.
        Locale.setDefault(Locale.JAPAN)
        assertFalse(supported())
        Locale.setDefault(Locale.GERMAN)
        assertFalse(supported())

        // The manufacturer no longer matches, yet a brand of "motorola" alone is enough in the UK
        // locale.
        ShadowBuild.setManufacturer("robolectric")
        ShadowBuild.setBrand("motorola")
        Locale.setDefault(Locale.UK)
        assertTrue(supported())
    }
}
