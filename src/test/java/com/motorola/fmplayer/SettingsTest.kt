/*
 * Drives the preferences screen of FMSettingsActivityDefault as a user would. It taps a row, picks
 * an entry in the dialog that opens, then checks that the value arrives where its reader looks:
 * CurrentTheme, FMUtils, AudioRoutingPreferences, the default shared preferences, or the
 * "fmradio.FMPlayer" file. Every click is followed by idle, so the work it queues on the main
 * looper runs before the next step or assertion. stopKoin after each test lets the next test build
 * its dependencies afresh.
 */
package com.motorola.fmplayer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.preference.Preference
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.audiorouting.AudioRoutingPreferences
import com.motorola.fmplayer.region.FMRegions
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.FMUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen: each choice made on it reaches the code that reads it (GUIDE job 19). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun stop() = stopKoin()

    /**
     * Runs the tasks queued on the main looper; without this, a dialog opened by a click has not
     * yet been shown when getLatestDialog is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent = Intent()): ListView {
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when the list is looked up inside android.R.id.content.
        val activity = Robolectric.buildActivity(FMSettingsActivityDefault::class.java, intent).setup().get()
        idle()
        return activity.fragmentManager.findFragmentById(android.R.id.content).view!!
            .findViewById(android.R.id.list)
    }

    /**
     * Index of the first adapter item whose Preference key matches; throws NoSuchElementException
     * if no row has that key.
     */
    private fun ListView.positionOf(key: String) =
        (0 until count).first { (getItemAtPosition(it) as Preference).key == key }

    /** Taps the row of the setting, then the entry in the dialog it opens, as the user does. */
    private fun ListView.choose(key: Int, entry: Int) = choose(app.getString(key), entry)

    /**
     * The entry is the position in the dialog's list, so callers pass indexes into the setting's
     * entries, not stored values.
     */
    private fun ListView.choose(key: String, entry: Int) {
        val position = positionOf(key)
        // getChildAt(position) treats the adapter position as the child index, which only holds
        // while the list shows its rows from the top.
        performItemClick(getChildAt(position), position, 0)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, entry, 0)
        idle()
    }

    /**
     * Returns null when nothing has been stored under the key.
     */
    private fun stored(key: Int) = prefs.getString(app.getString(key), null)

    @Test
    fun eachChoiceReachesItsReader() {
        // init reads the preferences before the screen opens, so the theme starts dark because no
        // theme preference is set.
        CurrentTheme.init(app)
        val list = open()
        assertFalse(CurrentTheme.isLightTheme)
        list.choose(R.string.pref_theme_key, 0)
        assertTrue(CurrentTheme.isLightTheme)
        list.choose(R.string.pref_favorites_key, 1)
        assertTrue(CurrentTheme.isFavoriteIconStar)

        assertFalse(FMUtils.isSeekByFavoriteEnable(app))
        val seek = list.positionOf(app.getString(R.string.pref_seek_by_favorites_key))
        // The seek-by-favorites row toggles on a single click and opens no dialog, so no idle or
        // dialog step is needed.
        list.performItemClick(list.getChildAt(seek), seek, 0)
        assertTrue(FMUtils.isSeekByFavoriteEnable(app))

        // Speaker entry 1 reads back as PREF_AFFIRMATIVE and Bluetooth entry 2 as PREF_NEGATIVE.
        // The headset setting is not chosen here and is expected to read PREF_ALWAYS_ASK.
        list.choose(R.string.pref_speaker_on_antenna_disc_key, 1)
        list.choose(R.string.pref_bluetooth_on_antenna_disc_key, 2)
        assertEquals(AudioRoutingPreferences.PREF_AFFIRMATIVE, AudioRoutingPreferences.getPrefSetSpkOnAntennaDisc(app))
        assertEquals(AudioRoutingPreferences.PREF_NEGATIVE, AudioRoutingPreferences.getPrefSetBTOnAntennaDisc(app))
        assertEquals(AudioRoutingPreferences.PREF_ALWAYS_ASK, AudioRoutingPreferences.getPrefAutomaticUseHS(app))

        // Their readers are not compiled yet: the value is checked under the key and value they read.
        list.choose(R.string.pref_save_location_key, 0)
        assertEquals("internal", stored(R.string.pref_save_location_key))
        list.choose(R.string.pref_notification_played_key, 1)
        assertEquals(app.getString(R.string.pref_notification_played_mute_value), stored(R.string.pref_notification_played_key))
        // This row opens a text dialog, and the typed name is stored only once the positive button
        // is clicked.
        val name = list.positionOf(app.getString(R.string.pref_default_rec_name_key))
        list.performItemClick(list.getChildAt(name), name, 0)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<android.widget.EditText>(android.R.id.edit).setText("Night show")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Night show", stored(R.string.pref_default_rec_name_key))
    }

    @Test
    fun aRegionOnAnotherBandIsStoredForTheServiceAndClearsTheStations() {
        // The station is added through the fragment's dependencies, so hasStations reads the list
        // that a region change clears.
        val stations = FMPreferenceFragmentDependencies().radioStationInteractor
        stations.addStation(RadioStation(frequency = 98500, lastTuneTimestamp = 0L))
        val fm = app.getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE)
        val list = open()

        // The region row's key is "fm". The entry is found by region id, so the index shift that
        // custom bands cause (see RegionLimitsTest) does not change which region is picked.
        list.choose("fm", FMRegions.getRegionArrayIndexById(9))
        // Region id 9 is written to the fmradio.FMPlayer file under "fm", freq_band_selected
        // becomes 1, and CurrentRegion follows. The stored station survives because the band did
        // not change.
        assertEquals(9, fm.getInt("fm", -1))
        assertEquals(1, fm.getInt("freq_band_selected", 0))
        assertEquals(9, CurrentRegion.currentRegion?.regionId)
        assertTrue("Europe is on the same band as South America", stations.hasStations())

        // Region id 3 lowers the minimum to 76000, a different band, so the stored stations are
        // removed.
        list.choose("fm", FMRegions.getRegionArrayIndexById(3))
        assertEquals(3, fm.getInt("fm", -1))
        assertEquals(76000, CurrentRegion.getMinFrequency())
        assertFalse(stations.hasStations())
    }

    @Test
    fun theDrawersExtraHighlightsTheThemeRow() {
        // With the ripple extra, the theme row gets a RippleDrawable background and is shown
        // pressed.
        val list = open(Intent().putExtra("com.motorola.fmplayer.multiskin.ripple", true))
        val row = list.getChildAt(list.positionOf(app.getString(R.string.pref_theme_key)))
        assertTrue(row.background is RippleDrawable)
        assertTrue(row.isPressed)
    }
}
