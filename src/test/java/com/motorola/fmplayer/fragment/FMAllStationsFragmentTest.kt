/*
 * Hosts FMAllStationsFragment in TabsHostActivity over a store filled through
 * FMAllStationsFragmentDependencies, then drives it with handler messages, clicks, long clicks and
 * swipe dismissal. The list and store update asynchronously, so each check after a change polls
 * with waitFor. Rows are found by the frequency text they show, and stored reads the frequencies
 * back from the interactor. Koin is stopped after each test.
 */
package com.motorola.fmplayer.fragment

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.CheckableRelativeLayout
import com.motorola.fmplayer.customview.ItemTouchHelperAdapter
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.ActivityMessages
import com.motorola.fmplayer.utils.ThemeResources
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The all-stations tab over the real database, hosted as the main screen hosts it. */
@RunWith(RobolectricTestRunner::class)
class FMAllStationsFragmentTest {

    /**
     * Created fresh in each test's setup; it also gives direct access to the station and preset
     * interactors.
     */
    private lateinit var deps: FMAllStationsFragmentDependencies
    private val fragment = FMAllStationsFragment()
    private lateinit var host: TabsHostActivity
    private val list get() = fragment.requireView().findViewById<RecyclerView>(R.id.rv_all_stations)

    @Before
    fun start() {
        deps = FMAllStationsFragmentDependencies()
        // Three stations: plain 98.3 and 88.1, and 104.7 as a favourite named News. Their
        // lastTuneTimestamp values of 5, 9 and 1 feed the recent sort.
        deps.radioStationInteractor.addStation(RadioStation(frequency = 98300, lastTuneTimestamp = 5L))
        deps.radioStationInteractor.addStation(RadioStation(frequency = 88100, lastTuneTimestamp = 9L))
        deps.radioStationInteractor.favoriteStation(RadioStation(frequency = 104700, lastTuneTimestamp = 1L, nickname = "News"), 0L)
        host = host(fragment)
        // Waiting here makes each test start with all three rows bound.
        waitFor("three stations") { list.adapter!!.itemCount == 3 }
    }

    @After
    fun stop() = stopKoin()

    private fun shownFrequencies() = list.rows().map { it.itemView.findViewById<TextView>(R.id.tv_station_frequency).text.toString() }

    private fun row(frequency: String) =
        list.rows().first { it.itemView.findViewById<TextView>(R.id.tv_station_frequency).text == frequency }

    private fun stored() = deps.radioStationInteractor.getStations().map { it.frequency }

    @Test
    fun listsStationsInTheOrderTheSortScreenStored() {
        // With no sort stored, rows come in frequency order.
        assertEquals(listOf("88.1", "98.3", "104.7"), shownFrequencies())

        // Storing sort_prefs and then sending UPDATE_UI_FRAGMENT_ALL_STATIONS makes the fragment
        // reread the order. By name, the named 104.7 comes first.
        RuntimeEnvironment.getApplication().getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE)
            .edit().putInt("sort_prefs", FMAllStationsFragment.SORT_BY_NAME).commit()
        fragment.handler!!.sendEmptyMessage(ActivityMessages.UPDATE_UI_FRAGMENT_ALL_STATIONS)
        waitFor("name order") { shownFrequencies() == listOf("104.7", "88.1", "98.3") }

        val progress = fragment.requireView().findViewById<android.view.View>(R.id.pb_scanning)
        // FM_SCANNING shows the progress bar, and FM_SCAN_SUCCEED hides it again.
        fragment.handler!!.sendEmptyMessage(ActivityMessages.FM_SCANNING)
        waitFor("scan progress shown") { progress.visibility == android.view.View.VISIBLE }
        fragment.handler!!.sendEmptyMessage(ActivityMessages.FM_SCAN_SUCCEED)
        waitFor("scan progress hidden") { progress.visibility == android.view.View.GONE }

        // a seek, band or update message that comes when the now-playing tab is gone is left alone
        val nowPlaying = FMNowPlayingFragment()
        host(nowPlaying).supportFragmentManager.beginTransaction().remove(nowPlaying).commitNow()
        for (code in listOf(
            ActivityMessages.FM_SCANNING, ActivityMessages.FM_BAND_CHANGED, ActivityMessages.UPDATE_UI_FRAGMENTS_NOW_PLAYING
        )) nowPlaying.handler!!.sendEmptyMessage(code)
        // The update message is sent last, so once it leaves the queue the two earlier messages
        // have been handled.
        waitFor("the messages handled") { !nowPlaying.handler!!.hasMessages(ActivityMessages.UPDATE_UI_FRAGMENTS_NOW_PLAYING) }
    }

    @Test
    fun sortOrdersPutNamedOrRecentStationsFirst() {
        val stations = listOf(
            RadioStation(frequency = 91000, lastTuneTimestamp = 1L),
            RadioStation(frequency = 95000, lastTuneTimestamp = 9L, nickname = "Zeta"),
            RadioStation(frequency = 99000, lastTuneTimestamp = 5L, nickname = "alpha"),
            RadioStation(frequency = 97000, lastTuneTimestamp = 9L)
        )
        fun order(sort: Int) = FMAllStationsFragment.sortStations(stations, sort).map { it.frequency }
        // By name: named stations come first with case ignored, so alpha precedes Zeta, followed
        // by the unnamed 91000 and then 97000.
        assertEquals(listOf(99000, 95000, 91000, 97000), order(FMAllStationsFragment.SORT_BY_NAME))
        // By recent: newest lastTuneTimestamp first, so the tie at 9 keeps 95000 before 97000,
        // followed by 5 and then 1.
        assertEquals(listOf(95000, 97000, 99000, 91000), order(FMAllStationsFragment.SORT_BY_RECENT))
        assertEquals(listOf(91000, 95000, 97000, 99000), order(FMAllStationsFragment.SORT_BY_FREQUENCY))
    }

    @Test
    fun tapTunesAndTheIconTogglesTheFavourite() {
        // A tap calls the host's tune with the stored integer frequency, 98300 for 98.3.
        row("98.3").itemView.performClick()
        assertEquals(listOf(98300), host.tuned)
        // The row is marked only after FM_TUNE_SUCCEED carries FMPS_VALUE and FMPS_SUCCESS; it
        // then takes the theme's tuned colour.
        fragment.handler!!.sendMessage(android.os.Message.obtain().apply {
            what = ActivityMessages.FM_TUNE_SUCCEED
            data.putInt("FMPS_VALUE", 98300)
            data.putBoolean("FMPS_SUCCESS", true)
        })
        waitFor("tuned row marked") {
            row("98.3").itemView.findViewById<TextView>(R.id.tv_station_frequency).currentTextColor ==
                ThemeResources.getTuneListViewColorFilter(host)
        }

        // The star adds 98.3 to the favourites and removes 104.7, leaving 98300 as the current
        // preset's only station.
        row("98.3").itemView.findViewById<android.view.View>(R.id.iv_station_favorite).performClick()
        waitFor("98.3 favourite") { deps.radioStationInteractor.findStation(98300)!!.isFavorite }
        row("104.7").itemView.findViewById<android.view.View>(R.id.iv_station_favorite).performClick()
        waitFor("104.7 not favourite") { !deps.radioStationInteractor.findStation(104700)!!.isFavorite }
        assertEquals(listOf(98300), deps.presetInteractor.getCurrentPreset().stations.map { it.frequency })
    }

    @Test
    fun swipeDeletesTheStationAndItsFavourite() {
        (list.adapter as ItemTouchHelperAdapter).onItemDismiss(2)
        waitFor("two stations") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf(88100, 98300), stored())
        assertTrue(deps.presetInteractor.getCurrentPreset().stations.isEmpty())
    }

    @Test
    fun longPressStartsSelectionAndDeleteRemovesTheCheckedStations() {
        // The long press starts selection and checks 88.1. The following tap checks 104.7 instead
        // of tuning.
        row("88.1").itemView.performLongClick()
        row("104.7").itemView.performClick()
        assertEquals(listOf(true), host.selectionModes)
        assertTrue((row("104.7").itemView as CheckableRelativeLayout).isChecked)
        assertFalse((row("98.3").itemView as CheckableRelativeLayout).isChecked)
        assertTrue(host.tuned.isEmpty())

        // Delete removes both checked stations and ends selection, so the host sees true and then
        // false.
        fragment.requireView().findViewById<android.view.View>(R.id.btn_selection_delete).performClick()
        waitFor("one station") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(98300), stored())
        assertEquals(listOf(true, false), host.selectionModes)
    }
}
