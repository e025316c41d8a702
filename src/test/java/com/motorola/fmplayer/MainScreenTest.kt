/*
 * Drives the FM app's screens under Robolectric through a fresh Phone for each test. launch()
 * stops at the consent dialog, while start() goes through Phone.openMainScreen to a main screen
 * with the radio on. Tests click real views, then advance the main looper with phone.run or poll
 * with phone.until, because the tuner answers from its own thread. Checks read the visible texts,
 * the started intents, shared preferences and the interactors and audio controller held by Koin.
 * stop() runs after every test: it powers the radio off, destroys the hosted radio service and
 * stops Koin.
 */
package com.motorola.fmplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.motorola.fmplayer.adapter.DrawerAdapter
import com.motorola.fmplayer.audiorouting.AudioDeviceController
import com.motorola.fmplayer.audiorouting.AudioDeviceType
import com.motorola.fmplayer.customview.radiowheel.RadioWheelView
import com.motorola.fmplayer.fragment.rows
import com.motorola.fmplayer.fragment.waitFor
import com.motorola.fmplayer.help.FMMotoHelpActivity
import com.motorola.fmplayer.preset.LoadPresetsActivity
import com.motorola.fmplayer.preset.Preset
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.preset.PresetsFabActivity
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.FMUtils
import com.motorola.fmplayer.utils.frequencyFormat
import com.motorola.fmplayer.recording.Recordings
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The main screen's jobs, from the launcher through the consent dialog, on the phone's tuner stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * Set by launch() or start(); stop() checks isInitialized, so a test that fails before making
     * one still stops Koin.
     */
    private lateinit var phone: Phone

    @After
    fun stop() {
        // the radio's audio thread would run on into the next tests: the radio off, the service ended
        if (::phone.isInitialized) {
            // Going straight through onBind gives the radio's interface without the app's
            // bindService, so the power can be read and switched directly.
            val radio = IMotoFMPlayerService.Stub.asInterface(phone.service(MotoFMPlayerService::class.java).onBind(Intent()))
            if (radio.isPowerOn) radio.powerOff(false)
            // Power-off finishes on the tuner's thread; until polls for about ten seconds and
            // returns without failing if it never happens.
            phone.until { !radio.isPowerOn }
            // Called directly, since Phone keeps the service's controller private.
            phone.service(MotoFMPlayerService::class.java).onDestroy()
        }
        // Runs even without a phone, clearing the Koin context that GlobalContext.get() reads in
        // the tests below.
        org.koin.core.context.stopKoin()
    }

    /**
     * setup() takes the launcher screen through create, start and resume, and the controller is
     * returned so a test can pause and resume it. The Phone is made first so its tuner, headset
     * and services exist before the app starts.
     */
    private fun launch(): ActivityController<ChangeThemeActivity> {
        phone = Phone()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(ChangeThemeActivity::class.java, launcher).setup()
    }

    /**
     * Phone builds the returned screen with next(), so leaveAndReturn and end can drive its
     * lifecycle.
     */
    private fun start(): FMMainActivity {
        phone = Phone()
        return phone.openMainScreen()
    }

    private fun drawer(main: FMMainActivity, entry: DrawerAdapter.ItemType) {
        val list = main.findViewById<ListView>(R.id.left_drawer)
        val adapter = list.adapter as DrawerAdapter
        // Positions depend on the adapter's contents, so the entry is found by its type; first
        // throws if the drawer doesn't list it.
        val position = (0 until adapter.count).first { adapter.getItemType(it) == entry }
        list.performItemClick(null, position, 0)
        // Half a second of looper time lets the click's work run and hands any started service its
        // intent.
        phone.run(500)
    }

    @Test
    fun consentRefusedQuitsWithoutRadio() {
        val controller = launch()
        // the screen turned off and on: the dialog stays up, once
        controller.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        val launcher = controller.get()
        // button2 is the dialog's negative button, the refusal.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2).performClick()
        phone.run(500)
        assertTrue(launcher.isFinishing)
        // Null means the refusal started no screen at all, not even the main one.
        assertNull(shadowOf(phone.app).nextStartedActivity)
        // Phone cleared the static power flag, so only a power-on during this test could set it.
        assertFalse(MotoFMPlayerService.isPowerOn())
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val main = start()
        // Each of these three entries goes through ChangeThemeActivity first; the values are class
        // names without packages, matched with contains.
        val screens = mapOf(
            DrawerAdapter.ItemType.DRAWER_ENTRY_RECORDINGS to "FMRecordingsActivity",
            DrawerAdapter.ItemType.DRAWER_ENTRY_SLEEP_TIMER to "FMSleepTimerActivity",
            DrawerAdapter.ItemType.DRAWER_ENTRY_SETTINGS to "FMSettingsActivity")
        for ((entry, screen) in screens) {
            drawer(main, entry)
            // Building the theme screen from the first started intent makes it start the entry's
            // own screen, which the next nextStartedActivity call then reads, since each call
            // takes an intent off the queue.
            val changer = phone.next<Activity>()
            assertTrue(changer is ChangeThemeActivity)
            // The entry's name is the failure message, so it tells which of the three failed.
            assertTrue(entry.name, shadowOf(phone.app).nextStartedActivity.component!!.className.contains(screen))
        }
        // Help opens its screen directly, feedback starts a send-to intent, and about and licenses
        // add fragments to the main screen instead of starting anything.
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
        // The flag bit is tested on its own, whatever other flags the intent carries.
        assertTrue(close.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // single top: the system hands the intent to the running screen
        FMMainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, close)
        assertTrue(main.isFinishing)
    }

    /**
     * The large frequency label, for example "95.3".
     */
    private fun shown(main: FMMainActivity) = main.findViewById<TextView>(R.id.nw_frequency_text).text.toString()

    /**
     * Enters a frequency as a user does: tap the label, type into the dialog's field, press OK.
     * The cast fails if the latest dialog isn't a framework AlertDialog, and a second of looper
     * time lets the tune settle.
     */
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
        // Matches digits, a dot and one digit, as in "95.3"; the shown text doubles as the failure
        // message.
        assertTrue(shown(main), shown(main).matches(Regex("\\d+\\.\\d")))
        // The on/off item sits in the action bar, part of the window's decor, so it is looked up
        // from the decor view.
        main.window.decorView.findViewById<View>(R.id.action_bar_turn_on_off).performClick()
        phone.run(2000)
        assertTrue(main.isFinishing)
        // the host ends the finished screen; the radio, now without a screen, goes off
        phone.end(main)
        phone.until { !MotoFMPlayerService.isPowerOn() } // the tuner goes off on a thread of its own
        assertFalse(MotoFMPlayerService.isPowerOn())
    }

    @Test
    fun typedFrequencyTunesInsideTheBandOnlyAndSeekMovesBetweenStations() {
        val main = start()
        type(main, "95.3")
        assertEquals("95.3", shown(main))
        // 120 is refused, so the label keeps 95.3.
        type(main, "120")
        assertEquals("95.3", shown(main))
        // From 95.3 the next arrow seeks up to 101.2 and the previous arrow comes back to 95.3;
        // two seconds of looper time cover each seek.
        main.findViewById<View>(R.id.nw_next_scan).performClick()
        phone.run(2000)
        assertEquals("101.2", shown(main))
        main.findViewById<View>(R.id.nw_prev_scan).performClick()
        phone.run(2000)
        assertEquals("95.3", shown(main))
    }

    @Test
    fun aTypedStationAndTheNextArrowsStationEachShowTheirOwnRds() {
        val main = start()
        // The labels are read again on each call, so each check sees them after the latest tune.
        val rds = { listOf(R.id.nw_rds_title, R.id.nw_song).map { main.findViewById<TextView>(it).text.toString() } }
        type(main, "88.1")
        assertEquals(listOf("CITY FM", "News and weather every hour"), rds())
        main.findViewById<View>(R.id.nw_next_scan).performClick()
        phone.run(2000)
        assertEquals(listOf("CLASSIC", "Symphony No. 5 in C minor"), rds())
    }

    @Test
    fun comingBackAfterFocusIsLostForGoodPowersOnWithOneStartCounted() {
        val main = start()
        // Counted before the focus loss, so the check measures only the start that comes with
        // returning.
        val starts = FMUtils.getMultiSkinStartupCount(phone.app)
        // The listener of the app's last focus request, called directly as the system would call
        // it.
        val focus = shadowOf(phone.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // AUDIOFOCUS_LOSS is the permanent kind of loss, as against the transient ones.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        phone.until { !MotoFMPlayerService.isPowerOn() }
        phone.run(1000)
        // getValue throws for a screen that Phone.next() didn't build; openMainScreen built this
        // one.
        phone.leaveAndReturn(main)
        phone.until { MotoFMPlayerService.isPowerOn() }
        phone.run(1000)
        assertEquals(starts + 1, FMUtils.getMultiSkinStartupCount(phone.app))
    }

    @Test
    fun theOutputMenuMovesTheRadioToTheSpeakerAndSaysWhere() {
        val main = start()
        main.findViewById<View>(R.id.device_options).performClick()
        phone.run(500)
        // The row is matched by its shown name; single fails if no row or several rows read
        // "Speaker".
        main.findViewById<RecyclerView>(R.id.device_menu_options_list).rows()
            .single { it.itemView.findViewById<TextView>(R.id.tv_device_name).text == "Speaker" }.itemView.performClick()
        val audio = GlobalContext.get().get<AudioDeviceController>()
        // Routing completes off the main thread, so it is polled before the label is read.
        phone.until { audio.getAudioState().routedDevice == AudioDeviceType.Speaker }
        phone.run(500)
        assertEquals(AudioDeviceType.Speaker, audio.getAudioState().routedDevice)
        assertEquals("Now playing on speaker", main.findViewById<TextView>(R.id.nw_now_playing_layout_text).text.toString())
    }

    @Test
    fun scanFromTheDrawerFindsTheBandsStations() {
        val main = start()
        // Unlike the first-run scan that openMainScreen cancels, this scan is left to run for ten
        // seconds of looper time.
        drawer(main, DrawerAdapter.ItemType.DRAWER_ENTRY_START_SCAN)
        phone.run(10_000)
        assertFalse(main.isScanning)
        val found = GlobalContext.get().get<RadioStationInteractor>().getStations().map { it.frequency }.sorted()
        // Frequencies are stored in kHz, so 88.1 MHz is 88100; sorting keeps the check independent
        // of the order the stations were stored in.
        assertEquals(listOf(88100, 91700, 95300, 101200, 104800), found)
    }

    @Test
    fun theHeartOnNowPlayingFavouritesTheTunedStationAndTakesItBack() {
        val main = start()
        type(main, "95.3")
        // Reads the current preset's frequencies afresh on each call.
        val favourites = { GlobalContext.get().get<PresetInteractor>().getCurrentPreset().stations.map { it.frequency } }
        // The heart toggles: the first tap adds 95300 and the second removes it, leaving the list
        // empty.
        main.findViewById<View>(R.id.nw_favorite_image).performClick()
        phone.run(1000)
        assertEquals(listOf(95300), favourites())
        main.findViewById<View>(R.id.nw_favorite_image).performClick()
        phone.run(1000)
        assertEquals(emptyList<Int>(), favourites())
    }

    /**
     * The last tuned frequency in kHz, as stored under "current_freq"; 0 if none is saved.
     */
    private fun tuned() = phone.app.getSharedPreferences(FMMainActivity.FM_PREFER_NAME, Context.MODE_PRIVATE).getInt("current_freq", 0)

    /** A finger on the wheel moved by dx pixels over [millis], then lifted. */
    private fun swipe(wheel: View, dx: Float, millis: Long) {
        // Every event shares the gesture's down time and is stamped at start plus its offset, so
        // the wheel sees the intended speed while the clock stays put.
        val start = SystemClock.uptimeMillis()
        val x = wheel.width / 2f
        val y = wheel.height / 2f
        fun send(action: Int, at: Long, fx: Float) =
            wheel.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, fx, y, 0).also { it.source = InputDevice.SOURCE_TOUCHSCREEN })
        send(MotionEvent.ACTION_DOWN, 0, x)
        // Ten even moves: over 2000 ms they are 200 ms apart, over 50 ms only 5 ms, and that speed
        // is what separates a drag from a fling.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, millis * step / 10, x + dx * step / 10)
        send(MotionEvent.ACTION_UP, millis, x + dx)
        // Three seconds of looper time let a fling run out and the tune land.
        phone.run(3000)
    }

    @Test
    fun draggingOrFlingingTheWheelTunesWhereItStops() {
        val main = start()
        type(main, "95.3")
        val wheel = main.findViewById<RadioWheelView>(R.id.nw_tunning_wheel)
        // A twelfth of the wheel's width counts as one 0.1 MHz mark.
        val mark = wheel.width / 12f
        // a slow drag stops where the finger lifts: three marks of 0.1 MHz up
        swipe(wheel, -3 * mark, 2000)
        assertEquals(95600, tuned())
        assertEquals("95.6", shown(main))
        // a fast one flings on past the six marks the finger moved down
        swipe(wheel, 6 * mark, 50)
        // Six marks down from 95.6 would be 95.0; the strict bound demands the fling carry past
        // that point.
        assertTrue(tuned().toString(), tuned() < 95000)
        // Wherever the fling stops, the label must show the stored frequency, formatted by the
        // app's own extension.
        assertEquals(tuned().frequencyFormat(main), shown(main))
    }

    @Test
    fun theIndicatorShowsStereoOnAStationAndMonoBetweenStations() {
        val main = start()
        // Phone.texts lists only visible, non-blank texts, so a one-item list means only one label
        // is up.
        val indicator = main.findViewById<View>(R.id.nw_mono_stereo)
        type(main, "95.3")
        assertEquals(listOf("Stereo"), Phone.texts(indicator))
        // 96.0 is not among the band's stations, so the indicator drops to mono.
        type(main, "96.0")
        assertEquals(listOf("Mono"), Phone.texts(indicator))
    }

    @Test
    fun theRecordButtonRecordsTheRadioUntilPressedAgain() {
        Recordings.mount()
        val main = start()
        val button = main.findViewById<View>(R.id.nw_record_button)
        button.performClick()
        // Recording starts off the main thread, so its flag is polled first.
        phone.until { main.isRecording }
        // Three seconds of looper time bring the button's timer to 00:03.
        phone.run(3000)
        assertEquals(listOf("00:03"), Phone.texts(button))
        // the phone's media retriever reads the finished file's length
        val uri = Recordings.uris().single()
        // Registered before the stop press, with 3000 ms to match the three seconds recorded.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(phone.app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        button.performClick()
        phone.until { !main.isRecording }
        phone.run(1000)
        assertEquals(listOf("Record"), Phone.texts(button))
        // Still one file under the same uri, so stopping kept this recording and made no second
        // one.
        assertEquals(uri, Recordings.uris().single())
        // read() returning a byte rather than -1 shows the file isn't empty.
        assertTrue(phone.app.contentResolver.openInputStream(uri)!!.use { it.read() } != -1)
        assertTrue(main.supportFragmentManager.findFragmentByTag("recording_dialog") != null)
    }

    private fun press(main: FMMainActivity, tab: Int, button: Int) {
        // Half a second of looper time lets the pager settle on the tab before the click.
        main.findViewById<ViewPager>(R.id.pager).currentItem = tab
        phone.run(500)
        main.findViewById<View>(button).performClick()
    }

    /** Shows the screen the main screen started for a result, lets [choose] act on it, and hands back what it returns. */
    private fun <T : Activity> answer(main: FMMainActivity, choose: (T) -> Unit) {
        // Taken before the screen is built, so the request's intent can be handed back with the
        // result.
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = phone.next<T>()
        choose(screen)
        phone.run(1000)
        // Delivers the screen's result code and intent to main, matched to its request by the
        // intent, as onActivityResult would receive them.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        phone.run(1000)
    }

    private fun texts(list: RecyclerView, row: Int) = list.rows().map { it.itemView.findViewById<TextView>(row).text.toString() }

    /**
     * Tab 1 holds the order button; option is a row position in the order dialog's list.
     */
    private fun sortBy(main: FMMainActivity, option: Int) {
        press(main, 1, R.id.btn_order_fab)
        answer<FMOrderActivity>(main) {
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, option, 0)
        }
    }

    @Test
    fun theSortButtonsChoiceReordersTheStationList() {
        val main = start()
        // A favourite with a nickname at 104.7, which the name order puts first and the frequency
        // order does not.
        GlobalContext.get().get<RadioStationInteractor>().favoriteStation(RadioStation(frequency = 104700, lastTuneTimestamp = 1L, nickname = "News"), 0L)
        val list = main.findViewById<RecyclerView>(R.id.rv_all_stations)
        sortBy(main, 0)
        val shown = { texts(list, R.id.tv_station_frequency) }
        waitFor("the named station first") { shown().first() == "104.7" }
        sortBy(main, 2)
        // Compared as numbers, because as strings "104.7" would sort before "88.1".
        waitFor("frequency order") { shown().first() != "104.7" && shown() == shown().sortedBy { it.toDouble() } }
    }

    private fun presetButton(main: FMMainActivity, option: Int) {
        // Tab 2 holds the preset button; option is the id of the button pressed in
        // PresetsFabActivity.
        press(main, 2, R.id.btn_preset_fab)
        answer<PresetsFabActivity>(main) { it.findViewById<View>(option).performClick() }
    }

    @Test
    fun thePresetButtonSavesTheFavouritesOrLoadsAPreset() {
        val main = start()
        presetButton(main, R.id.btn_save_preset)
        // With no favourites there is nothing to save, and a toast says so.
        assertEquals(main.getString(R.string.preset_empty_error), ShadowToast.getTextOfLatestToast())

        val presets = GlobalContext.get().get<PresetInteractor>()
        // One favourite in the current preset is enough for saving to open the name dialog.
        presets.addStation(PresetStation(91700), presets.getCurrentPreset().id!!)
        presetButton(main, R.id.btn_save_preset)
        assertTrue(main.supportFragmentManager.findFragmentByTag("savePresetDialogFragment") != null)

        presets.savePreset(Preset(name = "Rock", createdAt = 1L, stations = listOf(PresetStation(95300))))
        presetButton(main, R.id.btn_load_preset)
        // Main starts LoadPresetsActivity for a result after the first screen's answer, and this
        // call answers it in turn.
        answer<LoadPresetsActivity>(main) { screen ->
            val rows = screen.findViewById<RecyclerView>(R.id.rv_preset)
            // One row, the saved Rock preset, since the default preset is not listed.
            waitFor("presets listed") { rows.adapter?.itemCount == 1 }
            rows.rows().single().itemView.performClick()
        }
        val favourites = main.findViewById<RecyclerView>(R.id.rv_favorites)
        // The loaded preset's 95.3 replaces the 91.7 favourite added earlier.
        waitFor("the preset's favourites") { texts(favourites, R.id.tv_favorite_frequency) == listOf("95.3") }
    }
}
