/*
 * Hosts FMFavoritesFragment in TabsHostActivity over a store with one plain station and two
 * favourites, and checks that the list follows the current preset. A tap tunes through the host,
 * the edit icon opens FMFavoritesRenameDialog whose positive button saves the name, and the filled
 * icon drops a favourite. Each change is awaited with waitFor because the list updates
 * asynchronously, and favorites reads the preset back sorted by frequency.
 */
package com.motorola.fmplayer.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.handler.FMFavoritesRenameDialog
import com.motorola.fmplayer.preset.Preset
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.stations.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The favourites tab over the real database, hosted as the main screen hosts it. */
@RunWith(RobolectricTestRunner::class)
class FMFavoritesFragmentTest {

    private lateinit var deps: FMFavoritesFragmentDependencies
    private val fragment = FMFavoritesFragment()
    private lateinit var host: TabsHostActivity
    private val list get() = fragment.requireView().findViewById<RecyclerView>(R.id.rv_favorites)

    @Before
    fun start() {
        deps = FMFavoritesFragmentDependencies()
        deps.radioStationInteractor.addStation(RadioStation(frequency = 98300, lastTuneTimestamp = 5L))
        // Only favourited stations reach the preset, so 98.3 is stored but not listed.
        deps.radioStationInteractor.favoriteStation(RadioStation(frequency = 104700, lastTuneTimestamp = 1L, nickname = "News"), 0L)
        deps.radioStationInteractor.favoriteStation(RadioStation(frequency = 91000, lastTuneTimestamp = 1L), 0L)
        host = host(fragment)
        waitFor("two favourites") { list.adapter!!.itemCount == 2 }
    }

    @After
    fun stop() = stopKoin()

    /**
     * Each row reads as frequency, a space and the name, so an unnamed favourite ends in a space,
     * as in "91.0 ".
     */
    private fun shown() = list.rows().map {
        it.itemView.findViewById<TextView>(R.id.tv_favorite_frequency).text.toString() + " " +
            it.itemView.findViewById<TextView>(R.id.tv_favorite_name).text
    }

    private fun favorites() = deps.presetInteractor.getCurrentPreset().stations.sortedBy { it.frequency }

    @Test
    fun listsTheCurrentPresetAndTapTunes() {
        // 91.0 is listed first although it was favourited second, and row 1 is 104.7.
        assertEquals(listOf("91.0 ", "104.7 News"), shown())
        list.rows()[1].itemView.performClick()
        assertEquals(listOf(104700), host.tuned)
    }

    @Test
    fun renameSavesTheNameInThePreset() {
        list.rows()[0].itemView.findViewById<android.view.View>(R.id.iv_favorite_edit).performClick()
        // The dialog is a fragment on the host's manager, so the wait polls that manager's
        // fragments.
        waitFor("rename dialog") { host.supportFragmentManager.fragments.any { it is FMFavoritesRenameDialog } }
        val dialog = host.supportFragmentManager.fragments.filterIsInstance<FMFavoritesRenameDialog>().single()
        val alert = dialog.dialog as AlertDialog
        alert.findViewById<EditText>(R.id.fvi_station_name).setText("Jazz")
        // The positive button saves Jazz for 91.0 into the preset beside News and closes the
        // dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("renamed row") { shown() == listOf("91.0 Jazz", "104.7 News") }
        assertEquals(listOf(PresetStation(91000, "Jazz"), PresetStation(104700, "News")), favorites())
        waitFor("dialog closed") { host.supportFragmentManager.fragments.none { it is FMFavoritesRenameDialog } }
    }

    @Test
    fun theFilledIconRemovesTheFavourite() {
        // Removing the favourite keeps the station itself, so all three stations remain stored.
        list.rows()[1].itemView.findViewById<android.view.View>(R.id.iv_favorite_icon).performClick()
        waitFor("one favourite") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(PresetStation(91000)), favorites())
        assertEquals(3, deps.radioStationInteractor.getStations().size)
    }

    @Test
    fun updatePresetListShowsALoadedPreset() {
        val presets = deps.presetInteractor
        // savePreset returns what loadPreset takes. Loading makes Rock current, and
        // updatePresetList redraws at once, with no wait needed.
        val rock = presets.savePreset(Preset(name = "Rock", createdAt = 1L, stations = listOf(PresetStation(101100, "Rock FM"))))
        presets.loadPreset(rock)
        fragment.updatePresetList()
        assertEquals(listOf("101.1 Rock FM"), shown())
    }
}
