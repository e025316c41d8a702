/*
 * Gives access to the preset and radio station interactors, each injected lazily by Koin the first
 * time it is read.
 */
package com.motorola.fmplayer.fragment

import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.stations.RadioStationInteractor
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FMNowPlayingFragmentDependencies : KoinComponent {

    val presetInteractor: PresetInteractor by inject()
    val radioStationInteractor: RadioStationInteractor by inject()
}
