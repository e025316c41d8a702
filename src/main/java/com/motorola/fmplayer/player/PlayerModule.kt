/*
 * Koin module that registers one shared PlayerFocusManager built with the application context,
 * resolved lazily on first use.
 */
package com.motorola.fmplayer.player

import android.annotation.TargetApi
import android.os.Build
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.module

@TargetApi(Build.VERSION_CODES.O)
val playerModule = module {
    val appContext by lazy { androidApplication() }
    single {
        PlayerFocusManager(appContext)
    }
}
