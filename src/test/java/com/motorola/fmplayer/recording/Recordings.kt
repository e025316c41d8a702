package com.motorola.fmplayer.recording

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * The host's part for recordings: the primary shared volume mounted with free space on it, and
 * recordings in Robolectric's MediaStore with the columns the system's media provider fills.
 */
object Recordings {
    private val app get() = RuntimeEnvironment.getApplication()
    val primary: Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** Mounts the primary volume with availableBlocks free blocks of ShadowStatFs.BLOCK_SIZE (4 KB). */
    fun mount(availableBlocks: Int = 1_000_000) {
        val root = Environment.getExternalStorageDirectory()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("emulated", root, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build())
        ShadowEnvironment.addExternalDir(root.path)
        app.externalMediaDirs.forEach { ShadowEnvironment.setExternalStorageEmulated(it, true) }
        free(availableBlocks)
    }

    /** Sets the free blocks of the app's media directory on the primary volume. */
    fun free(availableBlocks: Int) = app.externalMediaDirs.forEach {
        ShadowStatFs.registerStats(it, 2 * availableBlocks, availableBlocks, availableBlocks)
    }

    /** A finished recording of this app, added at addedSeconds. */
    fun add(name: String, addedSeconds: Long, owner: String = app.packageName): Uri {
        val uri = app.contentResolver.insert(primary, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac")
            put(MediaStore.Audio.Media.RELATIVE_PATH, FileSystemHelper.RELATIVE_PATH)
        })!!
        // The provider stamps the time of insert, the owner and the volume itself.
        app.contentResolver.update(uri, ContentValues().apply {
            put(MediaStore.Audio.Media.DATE_ADDED, addedSeconds)
            put(MediaStore.Audio.Media.DURATION, 65_000)
            put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, owner)
            put(MediaStore.Audio.Media.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }, null, null)
        return uri
    }

    /** The recordings' uris in the MediaStore, in the order they were added. */
    fun uris(): List<Uri> = app.contentResolver.query(primary, arrayOf(MediaStore.Audio.Media._ID), null, null,
        MediaStore.Audio.Media._ID)!!.use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(primary, c.getLong(0)) } }

    /** The display names in the MediaStore, in the order they were added. */
    fun names(): List<String> = app.contentResolver.query(primary, arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
        null, null, MediaStore.Audio.Media._ID)!!.use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
}
