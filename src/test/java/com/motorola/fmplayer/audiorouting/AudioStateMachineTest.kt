/*
 * Drives AudioStateMachine with recording fakes: the router keeps each device it is asked to use,
 * and the emitter keeps each broadcast state. expect runs one event, then checks the new state and
 * that the last route equals that state's routedDevice. One chain of events covers plugging in and
 * removing devices and forcing headset, Bluetooth and speaker.
 */
package com.motorola.fmplayer.audiorouting

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Where the output goes as devices come and go and the user picks one (Android P and later). */
@RunWith(RobolectricTestRunner::class)
class AudioStateMachineTest {

    private val routes = mutableListOf<AudioDeviceType>()
    private val broadcasts = mutableListOf<AudioState>()
    private val machine = AudioStateMachine(
        object : AudioStateEmitter {
            override fun broadcastAudioStateChanged(audioState: AudioState) {
                broadcasts += audioState
            }
        },
        object : AudioRouter {
            // add returns true, so every route reports success.
            override fun routeTo(audioDeviceType: AudioDeviceType): Boolean = routes.add(audioDeviceType)
        })

    private fun expect(state: AudioState, event: AudioStateMachine.() -> Unit) {
        machine.event()
        assertEquals(state, machine.audioState)
        // last() throws on an empty list, so each expected step must have routed at least once.
        assertEquals(state.routedDevice, routes.last())
    }

    @Test
    fun eventsAreIgnoredUntilTheFirstStateIsSet() {
        machine.onWiredHeadsetAttached()
        machine.forceSpeaker()
        // Before audioState is first assigned, events leave the state at Initial and broadcast
        // nothing.
        assertEquals(AudioState.Initial, machine.audioState)
        assertEquals(emptyList<AudioState>(), broadcasts)
    }

    @Test
    fun devicesAndChoicesMoveTheOutput() {
        // Assigning the state directly is what starts the machine.
        expect(AudioState.HSAvailableHSAudio) { audioState = AudioState.HSAvailableHSAudio }
        expect(AudioState.HSBTAvailableBTAudio) { onBluetoothAudioDeviceAttached() }
        // Losing the headset while Bluetooth plays leads to a Confirm state, and forcing Bluetooth
        // then settles it.
        expect(AudioState.BTAvailableBTAudioConfirm) { onWiredHeadsetDetached() }
        expect(AudioState.BTAvailableBTAudio) { forceBluetooth() }
        expect(AudioState.HSBTAvailableHSAudio) { onWiredHeadsetAttached() }
        expect(AudioState.HSBTAvailableBTAudio) { forceBluetooth() }
        expect(AudioState.HSBTAvailableSPKAudio) { forceSpeaker() }
        expect(AudioState.HSAvailableSPKAudio) { onBluetoothAudioDeviceDetached() }
        expect(AudioState.NoAvailableSPKAudioConfirm) { onWiredHeadsetDetached() }
        expect(AudioState.NoAvailableSPKAudio) { forceSpeaker() }
        // Plugging in a headset while the speaker is forced gives a Conflict state, and forcing
        // the headset resolves it.
        expect(AudioState.HSAvailableSPKAudioConflict) { onWiredHeadsetAttached() }
        expect(AudioState.HSAvailableHSAudio) { forceHeadset() }
        expect(AudioState.NoAvailableNoAudio) { onWiredHeadsetDetached() }
        expect(AudioState.BTAvailableNoAudio) { onBluetoothAudioDeviceAttached() }
        expect(AudioState.BTAvailableSPKAudio) { forceSpeaker() }
        expect(AudioState.HSBTAvailableSPKAudioConflict) { onWiredHeadsetAttached() }
        expect(AudioState.BTAvailableSPKAudio) { onWiredHeadsetDetached() }
        expect(AudioState.NoAvailableSPKAudio) { onBluetoothAudioDeviceDetached() }
    }

    @Test
    fun anUnchangedStateIsRoutedAgainButNotBroadcast() {
        machine.audioState = AudioState.HSAvailableHSAudio
        machine.forceHeadset()
        machine.onWiredHeadsetAttached()
        // Setting the state, forcing the headset already in use, and re-attaching it route to the
        // headset three times, but only one broadcast goes out because the state never changes.
        assertEquals(listOf(AudioDeviceType.Headset, AudioDeviceType.Headset, AudioDeviceType.Headset), routes)
        assertEquals(listOf(AudioState.HSAvailableHSAudio), broadcasts)
    }
}
