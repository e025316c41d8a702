/*
 * Gathers the service's collaborators through Koin. Each property resolves its dependency lazily
 * from the Koin container on first access, so bindings for all five types must exist before any of
 * them is read.
 */
package com.motorola.fmplayer.service

import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor
import com.motorola.fmplayer.audiorouting.AudioDeviceController
import com.motorola.fmplayer.preset.PresetInteractor
import com.motorola.fmplayer.service.audiosink.AudioSink
import com.motorola.fmplayer.stations.RadioStationInteractor

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

internal class MotoFMPlayerServiceDependencies : KoinComponent {
  val presetInteractor by inject<PresetInteractor>()
  val radioStationInteractor by inject<RadioStationInteractor>()
  val audioSink by inject<AudioSink>()
  val audioDeviceController by inject<AudioDeviceController>()
  val featureDiscoveryInteractor by inject<GAAFeatureDiscoveryInteractor>()
}
