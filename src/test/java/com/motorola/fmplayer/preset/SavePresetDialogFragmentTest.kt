/*
 * Shows SavePresetDialogFragment on a started host over one favourite and one saved preset. It
 * then checks the suggested name, when the save button is enabled, and the name given when the
 * typed one is taken. Saving stores the favourites as a preset, makes it current and announces it
 * in a toast.
 */
package com.motorola.fmplayer.preset

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.FMFavoritesFragmentDependencies
import com.motorola.fmplayer.fragment.startedHost
import com.motorola.fmplayer.fragment.waitFor
import com.motorola.fmplayer.stations.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Saving the favourites as a preset, through the dialog the main screen shows. */
@RunWith(RobolectricTestRunner::class)
class SavePresetDialogFragmentTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun savesTheFavouritesUnderASuggestedOrNumberedNameAndLoadsThem() {
        val deps = FMFavoritesFragmentDependencies()
        val presets = deps.presetInteractor
        // The favourite's nickname becomes the preset station's name.
        deps.radioStationInteractor.favoriteStation(RadioStation(frequency = 104700, lastTuneTimestamp = 1L, nickname = "News"), 0L)
        // With one preset saved, the dialog suggests "Preset 2".
        presets.savePreset(Preset(name = "Rock", createdAt = 1L))

        val fragment = SavePresetDialogFragment.newInstance()
        fragment.show(startedHost().supportFragmentManager, "savePresetDialogFragment")
        // The dialog is created only after the fragment transaction runs, so the test waits before
        // reading it.
        waitFor("dialog shown") { fragment.dialog?.isShowing == true }
        val dialog = fragment.dialog as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.et_dialog_preset_name)
        val save = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Preset 2", name.text.toString())

        // Whitespace alone counts as empty and disables saving.
        name.setText("  ")
        assertFalse(save.isEnabled)
        // A taken name still enables the button, because the clash is settled on save.
        name.setText("Rock")
        assertTrue(save.isEnabled)
        save.performClick()

        // "Rock" is taken, so the save lands as "Rock(1)"; saving is asynchronous, hence the wait.
        waitFor("saved preset loaded") { presets.getCurrentPreset().name == "Rock(1)" }
        assertEquals(listOf(PresetStation(104700, "News")), presets.getCurrentPreset().stations)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Favourites saved as Rock(1)" }
    }
}
