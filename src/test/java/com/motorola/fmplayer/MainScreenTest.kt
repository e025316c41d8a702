package com.motorola.fmplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.motorola.fmplayer.adapter.DrawerAdapter
import com.motorola.fmplayer.help.FMMotoHelpActivity
import com.motorola.fmplayer.service.MotoFMPlayerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.stations.RadioStationInteractor
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The main screen's jobs, from the launcher through the consent dialog, on the phone's tuner stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    private lateinit var phone: Phone

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    private fun launch(): Activity {
        phone = Phone()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(ChangeThemeActivity::class.java, launcher).setup().get()
    }

    /** Launcher, consent accepted, main screen up; a first scan (no stations yet) cancelled if it runs. */
    private fun start(): FMMainActivity {
        launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        phone.run()
        val main = phone.next<FMMainActivity>()
        phone.run(1000)
        if (main.isScanning) {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.negative_button).performClick()
            phone.run(1000)
        }
        return main
    }

    private fun drawer(main: FMMainActivity, entry: DrawerAdapter.ItemType) {
        val list = main.findViewById<ListView>(R.id.left_drawer)
        val adapter = list.adapter as DrawerAdapter
        val position = (0 until adapter.count).first { adapter.getItemType(it) == entry }
        list.performItemClick(null, position, 0)
        phone.run(500)
    }

    @Test
    fun consentRefusedQuitsWithoutRadio() {
        val launcher = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2).performClick()
        phone.run(500)
        assertTrue(launcher.isFinishing)
        assertNull(shadowOf(phone.app).nextStartedActivity)
        assertFalse(MotoFMPlayerService.isPowerOn())
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val main = start()
        val screens = mapOf(
            DrawerAdapter.ItemType.DRAWER_ENTRY_RECORDINGS to "FMRecordingsActivity",
            DrawerAdapter.ItemType.DRAWER_ENTRY_SLEEP_TIMER to "FMSleepTimerActivity",
            DrawerAdapter.ItemType.DRAWER_ENTRY_SETTINGS to "FMSettingsActivity")
        for ((entry, screen) in screens) {
            drawer(main, entry)
            val changer = phone.next<Activity>()
            assertTrue(changer is ChangeThemeActivity)
            assertTrue(entry.name, shadowOf(phone.app).nextStartedActivity.component!!.className.contains(screen))
        }
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_HELP)
        assertEquals(FMMotoHelpActivity::class.java.name, shadowOf(phone.app).nextStartedActivity.component!!.className)
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_FEEDBACK)
        assertEquals(Intent.ACTION_SENDTO, shadowOf(phone.app).nextStartedActivity.action)
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_ABOUT)
        assertTrue(main.supportFragmentManager.fragments.any { it is com.motorola.fmplayer.fragment.ShowAboutDialogFragment })
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_LICENSES)
        assertTrue(main.supportFragmentManager.fragments.any { it is LicenseFragment })
    }

    @Test
    fun closeActionFinishesScreen() {
        val main = start()
        CloseActionReceiver.sendCloseMessage(phone.app)
        phone.run()
        val close = shadowOf(phone.app).nextStartedActivity
        assertEquals("close", close.action)
        assertTrue(close.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // single top: the system hands the intent to the running screen
        FMMainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, close)
        assertTrue(main.isFinishing)
    }

    private fun shown(main: FMMainActivity) = main.findViewById<TextView>(R.id.nw_frequency_text).text.toString()

    private fun type(main: FMMainActivity, mhz: String) {
        main.findViewById<View>(R.id.nw_frequency_text).performClick()
        phone.run()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.freq).setText(mhz)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.run(1000)
    }

    @Test
    fun consentAcceptedPlaysTheRadioAndTurnOffQuits() {
        val main = start()
        assertTrue(MotoFMPlayerService.isPowerOn())
        assertTrue(shown(main), shown(main).matches(Regex("\\d+\\.\\d")))
        main.window.decorView.findViewById<View>(R.id.action_bar_turn_on_off).performClick()
        phone.run(2000)
        assertTrue(main.isFinishing)
        // the host ends the finished screen; the radio, now without a screen, goes off
        phone.end(main)
        phone.run(3000)
        assertFalse(MotoFMPlayerService.isPowerOn())
    }

    @Test
    fun typedFrequencyTunesInsideTheBandOnlyAndSeekMovesBetweenStations() {
        val main = start()
        type(main, "95.3")
        assertEquals("95.3", shown(main))
        type(main, "120")
        assertEquals("95.3", shown(main))
        main.findViewById<View>(R.id.nw_next_scan).performClick()
        phone.run(2000)
        assertEquals("101.2", shown(main))
        main.findViewById<View>(R.id.nw_prev_scan).performClick()
        phone.run(2000)
        assertEquals("95.3", shown(main))
    }

    @Test
    fun scanFromTheDrawerFindsTheBandsStations() {
        val main = start()
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_START_SCAN)
        phone.run(10_000)
        assertFalse(main.isScanning)
        val found = GlobalContext.get().get<RadioStationInteractor>().getStations().map { it.frequency }.sorted()
        assertEquals(listOf(88100, 91700, 95300, 101200, 104800), found)
    }

    @Test
    fun theHeartOnNowPlayingFavouritesTheTunedStationAndTakesItBack() {
        val main = start()
        type(main, "95.3")
        val favourites = { GlobalContext.get().get<PresetInteractor>().getCurrentPreset().stations.map { it.frequency } }
        main.findViewById<View>(R.id.nw_favorite_image).performClick()
        phone.run(1000)
        assertEquals(listOf(95300), favourites())
        main.findViewById<View>(R.id.nw_favorite_image).performClick()
        phone.run(1000)
        assertEquals(emptyList<Int>(), favourites())
    }
}
