/*
 * Declares a Koin module that provides one shared FMDatabase and builds the preset and radio
 * station interactors from its DAOs, with the station interactor also depending on the preset
 * interactor.
 */
package com.motorola.fmplayer

import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.preset.PresetInteractorImpl
import com.motorola.fmplayer.preset.database.CurrentPresetPreference
import com.motorola.fmplayer.stations.RadioStationInteractor
import com.motorola.fmplayer.stations.RadioStationInteractorImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.module

val databaseModule = module {
    // Lazy, so the application context is looked up when a definition first needs it.
    val appContext by lazy { androidApplication() }
    // Declared with single, so both interactors get their DAOs from the same database instance.
    single { FMDatabase.create(appContext) }
    single<PresetInteractor> {
        PresetInteractorImpl(
            get<FMDatabase>().presetDao(),
            get<FMDatabase>().presetStationDao(),
            CurrentPresetPreference(appContext)
        )
    }
    single<RadioStationInteractor> {
        RadioStationInteractorImpl(
            get<FMDatabase>().radioStationDao(),
            get<PresetInteractor>()
        )
    }
}
