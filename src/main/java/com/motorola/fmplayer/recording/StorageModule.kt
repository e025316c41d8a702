/*
 * Registers the three storage helpers as Koin singletons, each built once from its class's get().
 */
package com.motorola.fmplayer.recording

import org.koin.dsl.module.module

val storageModule = module {
    single {
        FileListHelper.get()
    }
    single {
        FileSystemHelper.get()
    }
    single {
        FMRecordingUtils.get()
    }
}
