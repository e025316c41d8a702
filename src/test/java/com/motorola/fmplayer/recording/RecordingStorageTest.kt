/*
 * Checks FMRecordingUtils and FileSystemHelper as resolved through StorageDependencies. The tests
 * cover the MediaStore entry a new recording gets and when it stops being pending, and the
 * free-space threshold with its remaining-time toast. With Koin bound to the file-based
 * implementations, they also cover plain files under Music/fmrecording and the check for a storage
 * migration.
 */
package com.motorola.fmplayer.recording

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.R
import com.motorola.fmplayer.recording.migration.StorageMigration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The recording storage helpers: new recordings' names and places, free space and remaining time. */
@RunWith(RobolectricTestRunner::class)
class RecordingStorageTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    /**
     * Reads one entry's IS_PENDING, RELATIVE_PATH and DISPLAY_NAME and prints them as "name in
     * path pending flag"; the indices follow the projection order.
     */
    private fun pending(uri: Uri) = app.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.IS_PENDING,
        MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME), null, null, null)!!
        .use { it.moveToFirst(); "${it.getString(2)} in ${it.getString(1)} pending ${it.getInt(0)}" }

    @Test
    fun newRecordingIsAPendingMediaEntryNamedAfterTheCountAndTheFrequency() {
        Recordings.mount()
        val utils = StorageDependencies().fmRecordingUtils
        // An existing "Recording 1" moves the next number to 2.
        Recordings.add("Recording 1_98.5.aac", 1_000)

        // 98_500 is written as 98.5 in the name.
        val uri = utils.getNewRecordingUri(app, 98_500)!!
        assertEquals("Recording 2_98.5.aac in Music/fmrecording pending 1", pending(uri))
        utils.setRecordingFinished(app, uri)
        // setRecordingFinished clears IS_PENDING on the same entry.
        assertEquals("Recording 2_98.5.aac in Music/fmrecording pending 0", pending(uri))

        // commit() writes at once, so the next call already sees the "Radio" prefix; the count
        // goes on to 3, and 101_200 becomes 101.2.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_default_rec_name_key), "Radio").commit()
        assertEquals("Radio 3_101.2.aac in Music/fmrecording pending 1", pending(utils.getNewRecordingUri(app, 101_200)!!))
    }

    @Test
    fun recordingNeedsFiftyMegabytesAndTheToastTellsTheTimeLeftAfterTwentyFiveAreHeldBack() {
        // 12,800 blocks of 4 KB each.
        Recordings.mount(availableBlocks = 12_800)
        val utils = StorageDependencies().fmRecordingUtils
        // Exactly 50 MB is too little, because more than that is needed.
        assertFalse("51200 KB free is not more than 50 MB", utils.hasRecordingSpaceAvailable(app))

        // 30,000 blocks are 120,000 KB.
        Recordings.free(30_000)
        assertTrue(utils.hasRecordingSpaceAvailable(app))
        utils.showRecordingTimeToastIfNeeded(app, false)
        // 94,400 KB at 16 KB/s is 5,900 s, shown as 1:38:20.
        assertEquals("(120000 - 25600) KB at 16 KB/s", "1:38:20", ShadowToast.getTextOfLatestToast())

        // 1,000,000 blocks are 4,000,000 KB; less 25,600 KB, at 16 KB/s that is 248,400 s, or 69
        // hours.
        Recordings.free(1_000_000)
        utils.showRecordingTimeToastIfNeeded(app, false)
        assertEquals("more than three hours left: no toast", 1, ShadowToast.shownToastCount())
        // With true the toast is shown even past three hours.
        utils.showRecordingTimeToastIfNeeded(app, true)
        assertEquals("69:00:00", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun beforeAndroid10RecordingsAreFilesInMusicFmrecordingAndTheOldFolderCallsForAMigration() {
        // Replaces the Koin bindings with the file-based helpers, which give file uris under
        // Music/fmrecording.
        loadKoinModules(module(override = true) {
            single<FileSystemHelper> { FileSystemScopedHelperImpl() }
            single<FMRecordingUtils> { FMRecordingUtilsScopedImpl() }
        })
        val utils = StorageDependencies().fmRecordingUtils
        val files = StorageDependencies().fileSystemHelper
        val root = Environment.getExternalStorageDirectory()
        val folder = File(root, "Music/fmrecording")

        val first = utils.getNewRecordingUri(app, 98_500)!!
        assertEquals(Uri.fromFile(File(folder, "Recording 1_98.5.aac")), first)
        // The file is created as soon as the uri is handed out.
        assertTrue(File(first.path!!).exists())
        val second = utils.getNewRecordingUri(app, 98_500)!!
        assertEquals("Recording 2_98.5.aac", files.getFilenameFromUri(app, second))

        // Renaming onto an existing name returns null and changes nothing.
        assertNull("taken name", files.rename(app, second, "Recording 1_98.5.aac"))
        val renamed = files.rename(app, second, "Concert.aac")!!
        assertTrue(files.findInPath(app, files.getParent(app, renamed)!!, "Concert.aac"))
        assertTrue(files.delete(app, renamed))
        // Only the first recording remains in the folder.
        assertEquals(listOf("Recording 1_98.5.aac"), folder.list()!!.toList())

        assertFalse(StorageMigration.isNeeded(app))
        // A fmrecording folder at the storage root is what calls for a migration.
        File(root, "fmrecording").mkdirs()
        assertTrue(StorageMigration.isNeeded(app))
    }
}
