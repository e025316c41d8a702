/*
 * Decides whether assistant voice actions are offered on this device. Two checks must both pass:
 * the default locale must start with one of a fixed list of language_country codes, and the
 * injected devices checker must accept the Build identity fields.
 */
package com.motorola.fmplayer.assistantactions

import android.os.Build
import android.util.Log

import com.motorola.fmplayer.utils.Logger

import java.util.Locale

/**
 * Checks whether Google Assistant actions are supported for the current locale and device.
 */
class GoogleAssistantActions(
    private val devices: GoogleAssistantSupportedDevices
) {

    companion object {
        private val TAG = Logger.getTag()

        /**
         * Locales supported
         */
        private val SUPPORTED_LOCALES = arrayOf(
            "de_DE",
            "en_US",
            "en_GB",
            "es_AR",
            "es_BO",
            "es_BR",
            "es_BZ",
            "es_CL",
            "es_CO",
            "es_CR",
            "es_CU",
            "es_DO",
            "es_EC",
            "es_ES",
            "es_GT",
            "es_HN",
            "es_MX",
            "es_NI",
            "es_PA",
            "es_PE",
            "es_PR",
            "es_PY",
            "es_SV",
            "es_US",
            "es_UY",
            "es_VE",
            "fr_FR",
            "it_IT",
            "pt_BR"
        )
    }

    fun isSupported(): Boolean {
        val locale = Locale.getDefault()
        // The locale is read fresh on each call. Because && short-circuits, the device check only
        // runs once the locale passes.
        val supported = isLocaleSupported(locale) && isWhitelisted

        if (Logger.DEBUG) Log.d(TAG, "isSupported() returned: $supported")

        return supported
    }

    private fun isLocaleSupported(locale: Locale): Boolean {
        if (Logger.DEBUG) Log.d(TAG, "isLocaleSupported() called with locale = [" + locale + "]")

        return SUPPORTED_LOCALES.any { locale.toString().startsWith(it) }
    }

    /**
     * Evaluated on first access and then cached for the life of this instance.
     */
    private val isWhitelisted by lazy {
        devices.isDeviceSupported(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.PRODUCT,
            Build.MODEL,
            Build.DEVICE
        )
    }
}
