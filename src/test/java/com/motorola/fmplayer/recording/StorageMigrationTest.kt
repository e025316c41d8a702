/*
 * Checks the one-time move of recordings from the fmrecording folder at the root of external
 * storage into Music/fmrecording. The test drives the move as the app would. It loads the pre-10
 * Koin bindings, lets startStorageMigrationIfNeeded queue the migrator service, then builds and
 * starts that service by hand. Local broadcasts record the start and finish events, and the shadow
 * media scanner records the paths it was given. The source folder holds three cases: a recording
 * cut off mid-frame, a file with no header, and a name that already exists in the target.
 */
package com.motorola.fmplayer.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.recording.migration.StorageMigration
import com.motorola.fmplayer.recording.migration.StorageMigratorService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/**
 * Old recordings move from fmrecording at the storage's root into Music/fmrecording. On Android 10
 * and later the app's own start skips it, so the pre-10 helpers are put in place as they would be.
 */
@RunWith(RobolectricTestRunner::class)
class StorageMigrationTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Koin's context is global, so the bindings loaded by the test would otherwise carry into
     * later tests.
     */
    @After
    fun stop() = stopKoin()

    /** frames ADTS frames of 27 bytes, as AACHeaderInspectorTest makes them. */
    private fun adts(frames: Int) = ByteArray(27 * frames) { i ->
        byteArrayOf(-1, 0xF1.toByte(), 0x50, 0x80.toByte(), 0x03, 0x7F, 0xFC.toByte()).getOrElse(i % 27) { 0 }
    }

    @Test
    fun oldRecordingsMoveWithClashesNumberedAndTheOldFolderGoes() {
        // override = true lets these singles replace any definitions of the same types that are
        // already loaded, instead of clashing with them.
        loadKoinModules(module(override = true) {
            single<FileSystemHelper> { FileSystemScopedHelperImpl() }
            single<FMRecordingUtils> { FMRecordingUtilsScopedImpl() }
        })
        val root = Environment.getExternalStorageDirectory()
        val old = File(root, "fmrecording").apply { mkdirs() }
        val new = File(root, "Music/fmrecording").apply { mkdirs() }
        File(old, "cut.aac").writeBytes(adts(2) + adts(1).copyOf(5))
        File(old, "no header.aac").writeText("not a recording")
        File(old, "same.aac").writeBytes(adts(1))
        File(new, "same.aac").writeBytes(adts(3))
        val events = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events += intent.action!! }
        }, IntentFilter().apply {
            addAction(StorageMigration.ACTION_MIGRATION_STARTED)
            addAction(StorageMigration.ACTION_MIGRATION_FINISHED)
        })

        StorageDependencies().fileSystemHelper.startStorageMigrationIfNeeded(app)
        // Robolectric does not run started services itself. The intent queued by the line above is
        // taken back and used to create and start the service.
        val service = Robolectric.buildService(StorageMigratorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The flag must already be set when onStartCommand returns, before the work has had a
        // chance to end.
        assertTrue(StorageMigration.isExecuting)
        // Polls up to 100 times at 20 ms each, about two seconds. The loop never fails on its own;
        // a timeout shows up in the assertions below.
        repeat(100) { if (!shadowOf(service.get()).isStoppedBySelf) Thread.sleep(20) }
        service.destroy()
        // LocalBroadcastManager delivers through a main-looper handler, so the finish event only
        // reaches the list once the looper is drained.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(StorageMigration.ACTION_MIGRATION_STARTED, StorageMigration.ACTION_MIGRATION_FINISHED), events)
        assertFalse(StorageMigration.isExecuting)
        assertFalse(old.exists())
        assertEquals(setOf("cut.aac", "no header.aac", "same.aac", "same (1).aac"), new.list()!!.toSet())
        assertEquals("cut to its whole frames", 54L, File(new, "cut.aac").length())
        assertEquals("not a recording", File(new, "no header.aac").readText())
        assertArrayEquals(adts(1), File(new, "same (1).aac").readBytes())
        // Both the old path and the new numbered path of the clashing file must have been passed
        // to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
            listOf(File(old, "same.aac").path, File(new, "same (1).aac").path)))
    }
}
