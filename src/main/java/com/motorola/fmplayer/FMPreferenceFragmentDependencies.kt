/*
 * Lets a class outside Koin get the RadioStationInteractor, which is resolved lazily on first
 * access.
 */
package com.motorola.fmplayer

import com.motorola.fmplayer.stations.RadioStationInteractor

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FMPreferenceFragmentDependencies : KoinComponent {

    val radioStationInteractor by inject<RadioStationInteractor>()

}
