/*
 * Writes the two legacy station files into filesDir, runs PresetMigration against a fresh Room
 * database, and checks what landed and that the files are deleted. A second run must find nothing
 * to do.
 */
package com.motorola.fmplayer.preset

import com.motorola.fmplayer.FMDatabase
import com.motorola.fmplayer.persistence.FMPresets
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The legacy station files moved into the database at start, as FMPlayerApp runs it. */
// a plain Application: the app class would open the same database on its start thread
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PresetMigrationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own database, closed after each test.
     */
    private val database = FMDatabase.create(app)

    @After
    fun close() = database.close()

    private fun migrate(): Boolean {
        val migration = PresetMigration(FMPresets.getInstance(app), database)
        // The && skips migrateFromDeprecatedFile when no migration is needed, so a run with no
        // files returns false.
        return migration.needsMigration() && migration.migrateFromDeprecatedFile()
    }

    @Test
    fun legacyStationsAndFavouritesLandOnceAndTheFilesGo() {
        // Each line holds a frequency, a timestamp, a flag and a name; the name "News, talk" keeps
        // its comma.
        val all = File(app.filesDir, FMPresets.ALL_STATIONS_FILE).apply { writeText("98300,5,false,\n104700,9,true,News, talk\n") }
        // The zero-frequency line in the favourites file is dropped, so preset 0 ends up holding
        // only 104700.
        val fav = File(app.filesDir, FMPresets.FAV_STATIONS_FILE).apply { writeText("104700,9,true,News, talk\n0,0,false,\n") }

        assertTrue(migrate())

        assertEquals(
            listOf(98300 to 5L, 104700 to 9L),
            database.radioStationDao().getAll().map { it.frequency to it.lastTuneTimestamp }.sortedBy { it.first }
        )
        assertEquals(listOf(104700 to "News, talk"), database.presetStationDao().findAllByPresetId(0L).map { it.frequency to it.name })
        assertFalse(all.exists() || fav.exists())
        // The files are gone, so needsMigration is false and the station count stays at 2, with no
        // duplicates.
        assertFalse(migrate())
        assertEquals(2, database.radioStationDao().count())
    }
}
