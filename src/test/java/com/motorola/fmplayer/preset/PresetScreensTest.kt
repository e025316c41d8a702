/*
 * Drives PresetsFabActivity and LoadPresetsActivity through clicks and checks the activity result
 * each leaves behind. The second test seeds presets through FMFavoritesFragmentDependencies,
 * deletes one through the confirm dialog and loads the other. It then checks the current preset,
 * the station store and the toast.
 */
package com.motorola.fmplayer.preset

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.FMFavoritesFragmentDependencies
import com.motorola.fmplayer.fragment.rows
import com.motorola.fmplayer.fragment.waitFor
import com.motorola.fmplayer.stations.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The presets button's screen and the load-preset screen (GUIDE job 10). */
@RunWith(RobolectricTestRunner::class)
class PresetScreensTest {

    /**
     * Koin's global context is stopped after each test, so the next test starts from an empty one.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun thePresetsButtonsScreenHandsBackTheChosenOptionOrNone() {
        // Each button is paired with the option it should return; the overlay outside the buttons
        // expects no option, only a cancelled result.
        for ((button, expected) in listOf(R.id.btn_load_preset to PresetsFabActivity.SHOW_PRESET_LIST,
                R.id.btn_save_preset to PresetsFabActivity.SHOW_SAVE_PRESET_DIALOG, R.id.preset_fab_overlay to null)) {
            // Each case gets a fresh screen, since each click sets that screen's result.
            val screen = Robolectric.buildActivity(PresetsFabActivity::class.java).setup().get()
            screen.findViewById<View>(button).performClick()
            // Advances the main looper by two seconds, so work the click posted with a delay runs
            // before the result is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val result = shadowOf(screen)
            if (expected == null) {
                assertEquals(Activity.RESULT_CANCELED, result.resultCode)
            } else {
                assertEquals(Activity.RESULT_OK, result.resultCode)
                // A missing extra reads as 0.
                assertEquals(expected, result.resultIntent.getIntExtra(PresetsFabActivity.PRESET_RESULT, 0))
            }
        }
    }

    @Test
    fun aPresetIsLoadedOrDeletedFromTheList() {
        val deps = FMFavoritesFragmentDependencies()
        val presets = deps.presetInteractor
        // A favourite at 91700 exists before loading, yet the loaded preset's stations below hold
        // only 95300.
        deps.radioStationInteractor.favoriteStation(RadioStation(frequency = 91700, lastTuneTimestamp = 1L), 0L)
        presets.savePreset(Preset(name = "Rock", createdAt = 1L, stations = listOf(PresetStation(95300, "Rock 95"))))
        presets.savePreset(Preset(name = "Jazz", createdAt = 2L, stations = listOf(PresetStation(88100))))

        val screen = Robolectric.buildActivity(LoadPresetsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_preset)
        // The list fills asynchronously, so the test waits for both rows before looking them up.
        waitFor("two presets") { list.adapter?.itemCount == 2 }
        // Finds a bound row by its preset name; first throws if no row shows that name.
        fun named(name: String) = list.rows().first { it.itemView.findViewById<TextView>(R.id.tv_preset_name).text == name }

        // Removing asks for confirmation, and the dialog's positive button carries out the delete.
        named("Jazz").itemView.findViewById<View>(R.id.iv_preset_remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("Jazz gone") { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Rock"), presets.getPresets().map { it.name })

        // Clicking a row loads that preset: the screen finishes with RESULT_OK, the preset becomes
        // current with its station 95300 known to the station store, and a toast names it.
        named("Rock").itemView.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Rock", presets.getCurrentPreset().name)
        assertEquals(listOf(95300), presets.getCurrentPreset().stations.map { it.frequency })
        assertTrue(deps.radioStationInteractor.findStation(95300) != null)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Rock"))
    }
}
