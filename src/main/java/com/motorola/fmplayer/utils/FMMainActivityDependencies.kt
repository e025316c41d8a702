/*
 * Holds the main screen's collaborators as lazily injected Koin properties. Creating this object
 * resolves nothing, and each dependency is fetched from the Koin container the first time it is
 * read.
 */
package com.motorola.fmplayer.utils

import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.audiorouting.AudioDeviceController
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.service.audiosink.AudioSink
import com.motorola.fmplayer.stations.RadioStationInteractor
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FMMainActivityDependencies : KoinComponent {
  /**
   * A missing Koin definition only shows up when that property is first accessed, not when this
   * object is created.
   */
  val featureDiscoveryInteractor by inject<GAAFeatureDiscoveryInteractor>()
  val googleAssistantActions by inject<GoogleAssistantActions>()
  val presetInteractor by inject<PresetInteractor>()
  val radioStationInteractor by inject<RadioStationInteractor>()
  val audioDeviceController by inject<AudioDeviceController>()
  val audioSink by inject<AudioSink>()
}
