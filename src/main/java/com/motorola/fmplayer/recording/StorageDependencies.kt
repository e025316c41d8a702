/*
 * Lazily resolves the file-system helper and recording utilities from Koin on first access.
 */
package com.motorola.fmplayer.recording

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StorageDependencies : KoinComponent {
    val fileSystemHelper: FileSystemHelper by inject()
    val fmRecordingUtils: FMRecordingUtils by inject()
}
