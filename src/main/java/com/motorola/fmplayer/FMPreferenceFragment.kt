package com.motorola.fmplayer

import android.content.Context
import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.view.View
import android.widget.ListView
import com.motorola.fmplayer.region.FMRegions
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The settings of res/xml/preferences.xml. All but the region are stored in the default
 * preferences, where their readers look; the region is the "fm" value of the "fmradio.FMPlayer"
 * store, which the radio service listens to.
 */
class FMPreferenceFragment : PreferenceFragment() {

    private val dependencies = FMPreferenceFragmentDependencies()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        (findPreference(KEY_REGION) as ListPreference).apply {
            entries = FMRegions.getAvailableRegionsNamesList(activity)
            entryValues = FMRegions.getAvailableRegionsList().map { it.regionId.toString() }.toTypedArray()
            value = regionStore().getInt(KEY_REGION, DEFAULT_REGION).toString()
            setOnPreferenceChangeListener { _, newValue -> setRegion((newValue as String).toInt()); true }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawer asks for the theme setting to be pointed out (the themes' what's new).
        if (activity.intent.getBooleanExtra(EXTRA_MULTISKIN_RIPPLE, false)) {
            val list = view.findViewById<ListView>(android.R.id.list)
            list.post { highlightThemeRow(list) }
        }
    }

    private fun highlightThemeRow(list: ListView) {
        val theme = findPreference(getString(R.string.pref_theme_key))
        val position = (0 until list.count).firstOrNull { list.getItemAtPosition(it) === theme } ?: return
        list.getChildAt(position - list.firstVisiblePosition)?.apply {
            background = ThemeResources.getBlueRipple(context)
            isPressed = true
            postDelayed({ isPressed = false }, resources.getInteger(android.R.integer.config_longAnimTime).toLong())
        }
    }

    /**
     * The service reads the new band from CurrentRegion when "fm" changes, so that is set first.
     * Stations found on another band are cleared.
     */
    private fun setRegion(regionId: Int) {
        val region = FMRegions.getRegion(regionId) ?: return
        val store = regionStore()
        if (FMRegions.getRegion(store.getInt(KEY_REGION, DEFAULT_REGION))?.band != region.band) {
            dependencies.radioStationInteractor.resetStations()
        }
        CurrentRegion.currentRegion = region
        store.edit().putInt(KEY_REGION, regionId).putInt(KEY_BAND_SELECTED, 1).apply()
    }

    private fun regionStore() = activity.getSharedPreferences(REGION_STORE, Context.MODE_PRIVATE)

    companion object {
        const val EXTRA_MULTISKIN_RIPPLE = "com.motorola.fmplayer.multiskin.ripple"
        private const val REGION_STORE = "fmradio.FMPlayer"
        private const val KEY_REGION = "fm"
        private const val KEY_BAND_SELECTED = "freq_band_selected"
        private const val DEFAULT_REGION = 16
    }
}
