/*
 * Exercises the preset and station interactors against a database created for each test. The
 * station interactor is built on the preset interactor, so favouriting a station also writes to a
 * preset's station list. Checks read back through the interactors and, where needed, through the
 * DAOs directly.
 */
package com.motorola.fmplayer

import org.robolectric.RuntimeEnvironment
import com.motorola.fmplayer.preset.Preset
import com.motorola.fmplayer.preset.PresetInteractorImpl
import com.motorola.fmplayer.preset.PresetStation
import com.motorola.fmplayer.preset.database.CurrentPresetPreference
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.stations.RadioStationInteractorImpl
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The preset and station store, wired as DatabaseModule wires it. */
// a plain Application: the app class would open the same database on its start thread
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PresetDatabaseTest {

    /**
     * JUnit builds a new instance for each test, so every test creates the database again, and
     * closeDatabase closes it afterwards.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val database = FMDatabase.create(context)
    private val presets = PresetInteractorImpl(
        database.presetDao(), database.presetStationDao(), CurrentPresetPreference(context)
    )
    private val stations = RadioStationInteractorImpl(database.radioStationDao(), presets)

    @After
    fun closeDatabase() = database.close()

    @Test
    fun newDatabaseHoldsTheDefaultPresetAsCurrent() {
        assertEquals(FMDatabase.DEFAULT_PRESET_NAME, database.presetDao().findById(FMDatabase.DEFAULT_PRESET_ID)?.name)
        assertEquals(FMDatabase.DEFAULT_PRESET_ID, presets.getCurrentPreset().id)
        assertTrue("the default preset is not listed", presets.getPresets().isEmpty())
    }

    @Test
    fun savedPresetLoadsItsStationsAndRemovingItMovesThemToTheDefault() {
        presets.addStation(PresetStation(99100, "Old"), 0L)
        val rock = presets.savePreset(
            Preset(name = "Rock", createdAt = 1L, stations = listOf(PresetStation(101100, "Rock FM"), PresetStation(94500)))
        )

        // The argument carries no stations, yet the current preset then lists Rock's two in their
        // saved order.
        presets.loadPreset(Preset(rock.id, rock.name, rock.createdAt))
        assertEquals(rock.id, presets.getCurrentPreset().id)
        assertEquals(listOf(101100, 94500), presets.getCurrentPreset().stations.map { it.frequency })

        // Removing the current preset returns 1 and falls back to the default, id 0, which then
        // holds exactly Rock's frequencies; the set comparison leaves their order unchecked.
        assertEquals(1, presets.removePreset(rock.id!!))
        val current = presets.getCurrentPreset()
        assertEquals(0L, current.id)
        assertEquals(setOf(101100, 94500), current.stations.map { it.frequency }.toSet())
        // The default preset can't be removed: 0 rows.
        assertEquals(0, presets.removePreset(0L))
    }

    @Test
    fun removingAnotherPresetTakesItsStationsWithIt() {
        presets.addStation(PresetStation(99100), 0L)
        val jazz = presets.savePreset(Preset(name = "Jazz", createdAt = 1L, stations = listOf(PresetStation(91000))))

        assertEquals(1, presets.removePreset(jazz.id!!))
        // Read from the DAO: only the default preset's 99100 is left, so Jazz's 91000 went with
        // Jazz.
        assertEquals(listOf(99100 to 0L), database.presetStationDao().getAll().map { it.frequency to it.presetId })
    }

    @Test
    fun duplicateNamesAreNumberedFromTheOriginalName() {
        presets.savePreset(Preset(name = "Rock", createdAt = 1L))
        // A number is appended to the base name: with Rock taken the answer is Rock(1), then
        // Rock(2); an unused name comes back as given.
        assertEquals("Rock(1)", presets.getValidName("Rock"))
        presets.savePreset(Preset(name = "Rock(1)", createdAt = 2L))
        assertEquals("Rock(2)", presets.getValidName("Rock"))
        assertEquals("Jazz", presets.getValidName("Jazz"))
    }

    @Test
    fun favouritingAStationStoresItAndMarksItInTheCurrentPreset() {
        stations.addStation(RadioStation(frequency = 98300, lastTuneTimestamp = 5L))
        // Unlike addStation, favoriteStation also places the station in preset 0.
        stations.favoriteStation(RadioStation(frequency = 104700, lastTuneTimestamp = 6L, nickname = "News"), 0L)

        val listed = stations.getStations()
        assertEquals(listOf(98300, 104700), listed.map { it.frequency })
        assertFalse(listed[0].isFavorite)
        assertTrue(listed[1].isFavorite)
        // preferableName gives the nickname here.
        assertEquals("News", listed[1].preferableName)

        stations.unfavoriteStation(listed[1], 0L)
        // The station stays stored (!! would throw otherwise) but is no longer a favourite.
        assertFalse(stations.findStation(104700)!!.isFavorite)
    }

    @Test
    fun tuneCountsPickTheFavouriteAndNamesFindStations() {
        presets.addStation(PresetStation(91000, "Jazz Café"), 0L)
        presets.addStation(PresetStation(95000, "Talk"), 0L)
        // One counted tune makes 95000 the favourite over 91000.
        presets.incrementTuneCount(95000)

        assertEquals(95000, presets.getFavoriteStation()!!.frequency)
        // The search ignores case and the accent: "cafe" finds "Jazz Café".
        assertEquals(91000, presets.findStationWithName("cafe").frequency)
    }
}
