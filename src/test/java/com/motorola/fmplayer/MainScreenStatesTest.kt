/*
 * Runs the whole app under Robolectric through the Phone helper. start opens the launcher, accepts
 * the consent dialog and waits until the tuner is on, stations exist, no scan runs and audio is
 * routed. Each test then changes one system state (call state, output devices, a mod broadcast, a
 * click) and runs the loopers for a fixed time before checking which views show. The app's
 * singletons live in Koin's global context, so stopKoin and the restored locale keep tests from
 * sharing state.
 */
package com.motorola.fmplayer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.motorola.fmplayer.adapter.DrawerAdapter
import com.motorola.fmplayer.assistantactions.discovery.AssistantActionsDiscoveryFragment
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.audiorouting.AudioDeviceController
import com.motorola.fmplayer.audiorouting.AudioDeviceType
import com.motorola.fmplayer.help.FMMotoHelpActivity
import com.motorola.fmplayer.service.MotoFMPlayerService
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.stations.RadioStationInteractor
import com.motorola.fmplayer.utils.FMUtils
import com.motorola.mod.IModManager
import com.motorola.mod.ModDevice
import com.motorola.mod.ModManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The main screen's disabled overlay and what's-new screens, and the help screen's states. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenStatesTest {
    /**
     * Set anew by each start call; tests use it for the application, for running the loopers and
     * for taking the next started activity.
     */
    private lateinit var phone: Phone

    /**
     * Taken when the test object is created, so the US locale that one test forces can be undone
     * after it.
     */
    private val locale = Locale.getDefault()

    @After
    fun stopKoin() {
        org.koin.core.context.stopKoin()
        Locale.setDefault(locale)
    }

    /** Launcher, consent accepted, main screen up (as MainScreenTest opens it); [host] runs first. */
    private fun start(host: () -> Unit = {}): FMMainActivity {
        // Phone is created before host runs so host can set up shadows on phone.app.
        phone = Phone()
        // host runs before any activity exists, so what it sets (manufacturer, locale, stored
        // counts, bound services, stations) is in place when the main screen is created.
        host()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(ChangeThemeActivity::class.java, launcher).setup()
        // button1 is the positive button of the latest dialog, the consent one; the main screen is
        // taken only after it is clicked.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        phone.run()
        val main = phone.next<FMMainActivity>()
        // the tuner, its first scan and the audio routing's first state run on threads of their own
        val audio = GlobalContext.get().get<AudioDeviceController>()
        val stations = GlobalContext.get().get<RadioStationInteractor>()
        // The wait ends only when all four hold together; e.g. stations found while the first scan
        // is still running do not end it.
        phone.until {
            MotoFMPlayerService.isPowerOn() && stations.hasStations() && !main.isScanning &&
                audio.getAudioState().routedDevice != AudioDeviceType.None
        }
        // A further second lets what the screen posts after reaching these states run before a
        // test checks the views.
        phone.run(1000)
        return main
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
     */
    private fun shown(main: Activity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
    private fun texts(main: Activity) = Phone.texts(main.window.decorView)

    @Test
    fun theOverlayCoversTheScreenDuringACallAndWithoutTheHeadsetUntilEachEnds() {
        val main = start {
            // the voice commands sheet is due on the maker's phone: it shows as the screen comes up
            ShadowBuild.setManufacturer("motorola")
            Locale.setDefault(Locale.US)
            // Showing the rules once and a not-now time of 0 make the voice commands sheet due,
            // which the assertion of one sheet right after start relies on.
            GlobalContext.get().get<GAAFeatureDiscoveryInteractor>().run { incrementRulesShown(); setNotNowClickedTime(0) }
        }
        val sheets = { main.supportFragmentManager.fragments.count { it is AssistantActionsDiscoveryFragment } }
        assertEquals(1, sheets())
        assertFalse(shown(main, R.id.main_disabled_ui))
        val telephony = shadowOf(phone.app.getSystemService(TelephonyManager::class.java))
        // Ringing alone is enough for both overlays; going idle removes both after the next
        // second.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.run(500)
        assertTrue(shown(main, R.id.main_disabled_ui))
        assertTrue(shown(main, R.id.button_bar_overlay))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        phone.run(1000)
        assertFalse(shown(main, R.id.main_disabled_ui))
        assertFalse(shown(main, R.id.button_bar_overlay))
        // Counting fragments shows the sheet was neither removed nor added again by the call
        // ending.
        assertEquals("the sheet still up is not shown again", 1, sheets())

        val audio = shadowOf(phone.app.getSystemService(AudioManager::class.java))
        // first throws if the default output devices hold no wired headset, so the test depends on
        // the shadow listing one.
        val headset = phone.app.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .first { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
        // Removing the headset brings the overlay with the no-antenna text; adding the same device
        // back clears both.
        audio.removeOutputDevice(headset, true)
        phone.run(1000)
        assertTrue(shown(main, R.id.main_disabled_ui))
        assertTrue(texts(main).contains(main.getString(R.string.no_antenna_info)))
        audio.addOutputDevice(headset, true)
        phone.run(1000)
        assertFalse(shown(main, R.id.main_disabled_ui))
        assertFalse(texts(main).contains(main.getString(R.string.no_antenna_info)))
    }

    @Test
    fun anAttachedGamepadModDisablesTheScreenUntilItIsDetached() {
        // The same object is listed by the stub manager and sent in the detach broadcast, so both
        // name one mod.
        val gamepad = ModDevice(0x0128, 0x00A0002, emptyList())
        val main = start {
            // the host's mod manager service, listing the gamepad
            shadowOf(phone.app.packageManager).addServiceIfNotPresent(ModManager.MOD_SERVICE_NAME)
            shadowOf(phone.app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.motorola.mod.action.BIND_MANAGER").setComponent(ModManager.MOD_SERVICE_NAME),
                ModManager.MOD_SERVICE_NAME, object : IModManager.Stub() {
                    override fun getModList(flag: Boolean) = listOf(gamepad)
                })
        }
        assertTrue(shown(main, R.id.main_disabled_ui))
        assertTrue(texts(main).contains(main.getString(R.string.gamepad_attached)))
        // Sent with a receiver permission, so only receivers holding that permission get it; the
        // mod travels in the "mod" extra.
        phone.app.sendBroadcast(Intent("com.motorola.mod.action.MOD_DETACH").putExtra("mod", gamepad),
            "com.motorola.mod.permission.MOD_INTERNAL")
        phone.run(1000)
        assertFalse(shown(main, R.id.main_disabled_ui))
        assertFalse(texts(main).contains(main.getString(R.string.gamepad_attached)))
    }

    @Test
    fun theFirstFavouriteShowsTheSeekModeWhatsNewOnceAndItsButtonClosesIt() {
        val main = start()
        val heart = main.findViewById<View>(R.id.nw_favorite_image)
        // The first tap starts the what's-new activity, and getShowSeekModeWhatsNew returns false
        // from then on.
        heart.performClick()
        phone.run(1000)
        val whatsNew = phone.next<Activity>()
        assertTrue(whatsNew is FMNotifWhatsNewActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Phone.texts(dialog.window!!.decorView).contains(main.getString(R.string.seek_mode_whats_new_title)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.run()
        assertTrue(whatsNew.isFinishing)
        // Two more taps toggle the heart again; with the flag cleared, they must start nothing.
        heart.performClick()
        heart.performClick()
        phone.run(1000)
        assertNull(shadowOf(phone.app).nextStartedActivity)
    }

    @Test
    fun theFourthPowerOnShowsTheThemesWhatsNewAndShowMeHighlightsSettings() {
        val main = start {
            GlobalContext.get().get<RadioStationInteractor>().addStation(RadioStation(frequency = 95300, lastTuneTimestamp = 0))
            // With 3 stored, the power-on in start makes the fourth, which opens the themes
            // what's-new.
            FMUtils.setMultiSkinStartupCount(phone.app, 3)
        }
        // The what's-new is started for a result, so it is read from main's shadow; the result is
        // fed back by hand further down.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(FMMultiSkinWhatsNewActivity::class.java.name, started.intent.component!!.className)
        val whatsNew = phone.next<Activity>()
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.run()
        assertTrue(whatsNew.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(whatsNew).resultCode)
        // -1 after the positive button means counting is off, so this what's-new is not shown
        // again.
        assertEquals(-1, FMUtils.getMultiSkinStartupCount(phone.app))
        // Robolectric does not deliver the result to main by itself; receiveResult hands back
        // RESULT_OK as the system would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        phone.run(1000)
        // the drawer opens with Settings highlighted, and Settings opens knowing it
        val list = main.findViewById<ListView>(R.id.left_drawer)
        val adapter = list.adapter as DrawerAdapter
        // The Settings row is found by its item type rather than a fixed position, so the test
        // does not depend on the drawer's order.
        list.performItemClick(null, (0 until adapter.count).first { adapter.getItemType(it) == DrawerAdapter.ItemType.DRAWER_ENTRY_SETTINGS }, 0)
        phone.run(500)
        // The extra being true is how Settings is started knowing it is highlighted.
        assertTrue(shadowOf(phone.app).nextStartedActivity.getBooleanExtra(FMPreferenceFragment.EXTRA_MULTISKIN_RIPPLE, false))
    }

    /**
     * A WebResourceError whose code chooses the error title shown by the help screen.
     */
    private fun failure(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Test
    fun helpShowsLoadingThenItsErrorOrThePageAndRetryLoadsAgain() {
        // After setup the loading layout shows alone, before the looper runs the posted load.
        val help = Robolectric.buildActivity(FMMotoHelpActivity::class.java).setup().get()
        val web = help.findViewById<WebView>(R.id.online_help_webview)
        val layouts = { listOf(R.id.online_help_layout_loading, R.id.online_help_webview, R.id.online_help_layout_error).map { shown(help, it) } }
        assertEquals(listOf(true, false, false), layouts())
        // Idling the main looper runs the posted load, after which the WebView has recorded its
        // URL.
        shadowOf(Looper.getMainLooper()).idle()
        val url = shadowOf(web).lastLoadedUrl
        // Only the fixed prefix is checked; the value after vc= is not.
        assertTrue(url, url.startsWith("https://assist.vendor.example/hc/apps/radio/index.php?v=262262&vc="))
        val client = shadowOf(web).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val title = { help.findViewById<TextView>(R.id.online_help_error_title).text.toString() }

        // The error must outlast the onPageFinished that follows it: the error layout stays, with
        // the no-internet title for code -2.
        client.onReceivedError(web, request, failure(-2))
        client.onPageFinished(web, url)
        assertEquals(listOf(false, false, true), layouts())
        assertEquals(help.getString(R.string.moto_help_no_internet), title())

        // Retry switches to loading at once, before its load has run.
        help.findViewById<View>(R.id.online_help_retry).performClick()
        assertEquals(listOf(true, false, false), layouts())
        // the WebView holds the failed page; the retry's posted load asks for the help page again
        web.loadUrl("about:blank")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Code -6 gives the server error title instead.
        client.onReceivedError(web, request, failure(-6))
        assertEquals(help.getString(R.string.moto_help_server_error), title())

        help.findViewById<View>(R.id.online_help_retry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With no main-frame error in between, page finished shows the WebView alone.
        client.onPageFinished(web, url)
        assertEquals(listOf(false, true, false), layouts())
        // an image of the page that fails or is missing leaves the page up
        val image = object : WebResourceRequest by request { override fun isForMainFrame() = false }
        // Sub-resource failures, a network error and an HTTP 404 alike, leave all three layouts as
        // they were.
        client.onReceivedError(web, image, failure(-6))
        client.onReceivedHttpError(web, image, WebResourceResponse("image/png", null, 404, "Not Found", emptyMap(), null))
        assertEquals(listOf(false, true, false), layouts())
    }
}
