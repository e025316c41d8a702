/*
 * Sends the voice assistant's intents to AssistantActionsActivity, with the service and tuner run
 * through Phone, and checks what each one causes. The effects covered are the launcher being
 * started, screens and the radio closing, a frequency tuned and saved, or an error dialog on the
 * main screen, together with the check-in key each request increments. The intro screen, the voice
 * commands screen and the discovery sheet are covered as well. say requires the activity to finish
 * inside onCreate, then runs the phone so the service does the work. phone.until waits for results
 * that arrive later, and @After restores the locale and stops Koin.
 */
package com.motorola.fmplayer.assistantactions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.ChangeThemeActivity
import com.motorola.fmplayer.FMMainActivity
import com.motorola.fmplayer.Phone
import com.motorola.fmplayer.R
import com.motorola.fmplayer.assistantactions.availablecommands.VoiceCommandsActivity
import com.motorola.fmplayer.assistantactions.discovery.AssistantActionIntroActivity
import com.motorola.fmplayer.assistantactions.discovery.AssistantActionsDiscoveryFragment
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.fragment.rows
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.recording.FMRecordingsActivityDefault
import com.motorola.fmplayer.service.MotoFMPlayerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.fragment.app.FragmentActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The voice assistant's intents, sent to AssistantActionsActivity with the service and the tuner behind it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantActionsActivityTest {

    private val phone = Phone()
    /**
     * Captured when the test instance is built, so tests that change the locale can have it
     * restored.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun stop() {
        Locale.setDefault(defaultLocale)
        stopKoin()
    }

    private fun say(action: String, station: String? = null) {
        val intent = Intent("com.motorola.fmplayer.intent.action.$action")
        station?.let { intent.putExtra("com.motorola.fmplayer.intent.extra.STATION_NAME", it) }
        // Only create() is called, because the activity is expected to be finishing before it
        // resumes.
        val activity = Robolectric.buildActivity(AssistantActionsActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        phone.run()
    }

    /** The frequency the service last tuned, as it saves it. */
    private fun tuned() = phone.app.getSharedPreferences("fmradio.FMPlayer", Context.MODE_PRIVATE).getInt("current_freq", -1)

    /** The main screen up with the radio on, the check-in counts cleared. */
    private fun mainScreen(): FMMainActivity = phone.openMainScreen().also { startKoinAndClearCheckin() }

    @Test
    fun openStartsTheLauncher() {
        startKoinAndClearCheckin()
        say("OPEN")
        val started = shadowOf(phone.app).nextStartedActivity
        assertEquals(ChangeThemeActivity::class.java.name, started.component?.className)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(checkinCounts().contains("vco=1"))
    }

    @Test
    fun closeEndsEveryScreenAndTheRadio() {
        val main = mainScreen()
        // A second screen is opened to show that close reaches more than the main screen.
        val recordings = Robolectric.buildActivity(FMRecordingsActivityDefault::class.java).setup().get()
        say("CLOSE")
        val close = shadowOf(phone.app).nextStartedActivity
        assertEquals("close", close.action)
        // single top: the system hands the intent to the running main screen
        FMMainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, close)
        assertTrue(main.isFinishing)
        assertTrue(recordings.isFinishing)
        // The radio powers off after the screens finish, so the test waits for it.
        phone.until { !MotoFMPlayerService.isPowerOn() }
        assertFalse(MotoFMPlayerService.isPowerOn())
        assertTrue(checkinCounts().contains("vcc=1"))
    }

    @Test
    fun tuneBySpokenFrequencyPowersTheRadioOnAndTunesIt() {
        startKoinAndClearCheckin()
        // "95.3" is tuned as 95300 kHz, counted under vctf and never under vctn.
        say("TUNE_STATION", "95.3")
        phone.until { tuned() == 95300 }
        assertEquals(95300, tuned())
        assertTrue(MotoFMPlayerService.isPowerOn())
        val counts = checkinCounts()
        assertTrue(counts, counts.contains("vctf=1") && !counts.contains("vctn"))
    }

    @Test
    fun tuneByNameTunesTheFavouriteSavedUnderThatName() {
        val presets = GlobalContext.get().get<PresetInteractor>()
        // Stored in the current preset as "Talk Radio", so saying "talk" tunes 104800.
        presets.addStation(PresetStation(104800, "Talk Radio"), presets.getCurrentPreset().id!!)
        startKoinAndClearCheckin()
        say("TUNE_STATION", "talk")
        phone.until { tuned() == 104800 }
        assertEquals(104800, tuned())
        assertTrue(checkinCounts().contains("vctn=1"))
    }

    @Test
    fun failedRequestsShowTheirErrorOnTheOpenScreenAndAreCounted() {
        val main = mainScreen()
        say("PLAY_FAVORITES")
        // With the main screen open, PLAY_FAVORITES counts epfnf once and moves the pager to page
        // 2.
        phone.until { checkinCounts().contains("epfnf=1") }
        assertEquals(2, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem)

        // Waits until the latest alert dialog is a different object from the one before the
        // request, dismisses it, and returns its title with the check-in keys that start with "e".
        fun dialogFor(said: String): String {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            say("TUNE_STATION", said)
            phone.until { ShadowAlertDialog.getLatestAlertDialog() !== before }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.dismiss()
            return "${shadowOf(dialog).title}: " + checkinCounts().split(";").filter { it.startsWith("e") }.joinToString()
        }
        assertEquals("Station not found: etnf=1", dialogFor("jazz"))
        val presets = GlobalContext.get().get<PresetInteractor>()
        presets.addStation(PresetStation(104800, "Talk Radio"), presets.getCurrentPreset().id!!)
        // With a preset now saved, the same unmatched name counts under etnfm instead of etnf.
        assertEquals("Station not found: etnfm=1", dialogFor("jazz"))
        assertEquals("Station not found: eten=1", dialogFor(" "))
        // "120.5" parses to 120500 kHz, outside the region band, so it counts under etoob.
        assertEquals("Frequency out of range: etoob=1", dialogFor("120.5"))
    }

    @Test
    fun introCommandsButtonOpensTheCommandsScreenWhichKeepsItsGroupsAndClosesWhereUnsupported() {
        // The intro and commands screens run here with manufacturer motorola and Locale.US.
        ShadowBuild.setManufacturer("motorola")
        Locale.setDefault(Locale.US)
        val intro = Robolectric.buildActivity(AssistantActionIntroActivity::class.java).setup().get()
        assertFalse(intro.isFinishing)
        intro.findViewById<Button>(R.id.btn_commands).performClick()
        val started = shadowOf(phone.app).nextStartedActivity
        assertEquals(VoiceCommandsActivity::class.java.name, started.component?.className)
        startKoinAndClearCheckin()
        say("OPEN")
        assertTrue(checkinCounts().contains("vcdd=1"))

        val commands = Robolectric.buildActivity(VoiceCommandsActivity::class.java, started).setup()
        // Each call re-reads the rows present at that moment and returns their texts.
        val list = { commands.get().findViewById<RecyclerView>(R.id.rv_voice_commands).rows().map { (it.itemView as TextView).text.toString() } }
        val closed = list()
        // Clicking row 2 adds rows to the list, and recreate() keeps those rows.
        commands.get().findViewById<RecyclerView>(R.id.rv_voice_commands).rows()[2].itemView.performClick()
        val opened = list()
        assertTrue(opened.size > closed.size)
        commands.recreate()
        assertEquals(opened, list())

        Locale.setDefault(Locale.JAPAN)
        // Stopping and starting again makes the screen re-check with Locale.JAPAN, and it
        // finishes.
        commands.pause().stop().start()
        assertTrue(commands.get().isFinishing)
    }

    @Test
    fun discoverySheetNotNowAdvancesTheRuleAndLearnMoreOpensTheIntroOnce() {
        ShadowBuild.setManufacturer("motorola")
        Locale.setDefault(Locale.US)
        val discovery = GlobalContext.get().get<GAAFeatureDiscoveryInteractor>()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Shows a new discovery sheet on the host each time, then clicks the button with the given
        // id.
        fun sheet(button: Int) {
            AssistantActionsDiscoveryFragment().showAllowingStateLoss(host.supportFragmentManager, "discovery")
            phone.run()
            ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
            phone.run()
        }
        sheet(R.id.btn_not_now)
        assertEquals(GAAFeatureDiscoveryInteractor.Rules.TIME_RULE, discovery.getRulesShown())
        // Moves the not-now click 8 days into the past, so the time rule lets the sheet show
        // again.
        discovery.setNotNowClickedTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
        assertTrue(discovery.shouldShowVoiceDiscovery())
        sheet(R.id.btn_learn_more)
        assertEquals(AssistantActionIntroActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        // After learn more starts the intro, the sheet is no longer shown.
        assertFalse(discovery.shouldShowVoiceDiscovery())
        // Each of the two buttons was counted once.
        assertEquals("dlmc=1;dnnc=1", checkinCounts().split(";").filter { it.startsWith("dlmc") || it.startsWith("dnnc") }.joinToString(";"))
    }
}
