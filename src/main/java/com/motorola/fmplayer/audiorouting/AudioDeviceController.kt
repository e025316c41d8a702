/*
 * Tracks which wired-headset and Bluetooth outputs are present and feeds their attach and detach
 * events into an AudioStateMachine, which owns the routing state. init() starts a background
 * thread that registers device callbacks with the provider, reads the current device lists, seeds
 * the state machine and marks the controller Ready. A second thread sets Failed and sends a local
 * broadcast if that has not happened within 5 seconds. The routing methods forward to the state
 * machine, while the device queries turn provider results and the machine's routed device into
 * FMDevice entries. deInit() returns the state to Idle so init() can run again.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.R
import com.motorola.fmplayer.model.FMDevice
import com.motorola.fmplayer.service.audiosink.AudioSink
import com.motorola.fmplayer.utils.audioDeviceType
import com.motorola.fmplayer.utils.toReadableString
import com.motorola.fmplayer.utils.Logger
import kotlin.concurrent.thread
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AudioDeviceController(
    private val context: Context,
    private val audioDevicesProvider: AvailableAudioDevicesProvider,
    private val audioStateMachine: AudioStateMachine
) {

    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Read and written from the caller, initializer and timeout threads; the delegate makes each
     * single get or set synchronized, but a read followed by a write is one step only inside
     * init()'s lock.
     */
    private var state by SynchronizedState(ControllerInitialState.Idle)

    /**
     * Cached result of whether at least one Bluetooth device is listed; set by init() and the
     * device callbacks, read by resetAudioState().
     */
    private var isBluetoothAvailable = false
    var isHeadsetAvailable = false

    companion object {
        private val TAG = Logger.getTag()
        const val ACTION_AUDIO_STATE_INIT_FAILED =
            "com.motorola.fmplayer.intent.action.AUDIO_STATE_INIT_FAILED"
    }

    enum class ControllerInitialState {
        Idle,
        Initializing,
        Ready,
        Failed
    }

    /**
     * Called by the provider on attach; Speaker and None are ignored, and a second device of a
     * type already present sends the attach event to the state machine again.
     */
    private fun onDeviceAdded(audioDeviceType: AudioDeviceType) {
        if (Logger.DEBUG) Log.d(TAG, "onDeviceAdded() called with audioDeviceType - [$audioDeviceType]")
        when (audioDeviceType) {
            AudioDeviceType.Headset -> {
                isHeadsetAvailable = true
                audioStateMachine.onWiredHeadsetAttached()
            }
            AudioDeviceType.Bluetooth -> {
                isBluetoothAvailable = true
                audioStateMachine.onBluetoothAudioDeviceAttached()
            }
            else -> {
            }
        }
    }

    /**
     * A detach is reported only when the provider lists no remaining device of that type at
     * callback time, e.g. with two Bluetooth sinks listed and one removed, isBluetoothAvailable
     * stays true and the state machine is untouched.
     */
    private fun onDeviceRemoved(audioDeviceType: AudioDeviceType) {
        if (Logger.DEBUG) Log.d(TAG, "onDeviceRemoved() called with audioDeviceType - [$audioDeviceType]")

        val isAnotherHeadsetConnected = audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Headset).isNotEmpty()
        val isAnotherBTAConnected = audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Bluetooth).isNotEmpty()

        when (audioDeviceType) {
            AudioDeviceType.Headset -> {
                if (!isAnotherHeadsetConnected) {
                    isHeadsetAvailable = false
                    audioStateMachine.onWiredHeadsetDetached()
                } else {
                    if (Logger.DEBUG) Log.d(TAG, "Headset device is being removed but audio machine state won't change")
                }
            }
            AudioDeviceType.Bluetooth -> {
                if (!isAnotherBTAConnected) {
                    isBluetoothAvailable = false
                    audioStateMachine.onBluetoothAudioDeviceDetached()
                } else {
                    if (Logger.DEBUG) Log.d(TAG, "Bluetooth device is being removed but audio machine state won't change")
                }
            }
            else -> {
            }
        }
    }

    /**
     * Assigns the state directly from the cached flags instead of sending events; with both
     * present Bluetooth wins (HSBTAvailableBTAudio), Bluetooth alone gives BTAvailableNoAudio,
     * headset alone HSAvailableHSAudio, neither NoAvailableNoAudio.
     */
    private fun resetAudioState() {
        if (Logger.DEBUG) Log.d(TAG, "Resetting audio state to initial state")
        audioStateMachine.audioState =
            if (isHeadsetAvailable && isBluetoothAvailable) {
                AudioState.HSBTAvailableBTAudio
            } else if (isBluetoothAvailable) {
                AudioState.BTAvailableNoAudio
            } else if (isHeadsetAvailable) {
                AudioState.HSAvailableHSAudio
            } else {
                AudioState.NoAvailableNoAudio
            }
    }

    @Synchronized
    fun init() {
        // Idle and Failed both allow a fresh initialization. The check and the switch to
        // Initializing happen together under this lock, so two close calls start one initializer.
        if (state != ControllerInitialState.Initializing && state != ControllerInitialState.Ready) {
            state = ControllerInitialState.Initializing
            // init() returns at once while the provider work runs on this thread.
            thread(name = "AudioControllerInitializerThread") {
                if (Logger.DEBUG) Log.d(TAG, "Computing initial audio state")

                // Started before the provider is initialized, so a provider init that never
                // returns still ends in Failed after 5 s; it changes nothing unless the state is
                // still Initializing.
                thread(name = "AudioControllerTimeoutThread") {
                    // timeout - avoid state being stuck at Initializing forever if init() is not resolved
                    Thread.sleep(5_000)
                    if (state == ControllerInitialState.Initializing) {
                        state = ControllerInitialState.Failed
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent(ACTION_AUDIO_STATE_INIT_FAILED))
                    }
                }

                // Callbacks are registered before the initial lists are read, so devices added
                // after registration reach the state machine through onDeviceAdded and
                // onDeviceRemoved.
                audioDevicesProvider.init(
                    audioManager,
                    ::onDeviceAdded,
                    ::onDeviceRemoved
                )

                isHeadsetAvailable = audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Headset).isNotEmpty()
                isBluetoothAvailable = audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Bluetooth).isNotEmpty()
                resetAudioState()

                // Set without checking, so an initialization that finishes after the timeout moves
                // the state from Failed to Ready.
                state = ControllerInitialState.Ready
                if (Logger.DEBUG) Log.d(TAG, "Initial state is ${audioStateMachine.audioState}")
            }
        }
    }

    /**
     * Not synchronized; the state machine is reset from the cached flags before the callbacks are
     * removed, and Idle lets a later init() start again.
     */
    fun deInit() {
        resetAudioState()
        audioDevicesProvider.deinit(audioManager)
        state = ControllerInitialState.Idle
    }

    fun getAudioState(): AudioState = audioStateMachine.audioState

    /**
     * Each routing call only forwards to the state machine; this class keeps no routing choice of
     * its own.
     */
    fun routeAudioToSpeaker() {
        audioStateMachine.forceSpeaker()
    }

    fun routeAudioToHeadset() {
        audioStateMachine.forceHeadset()
    }

    fun routeAudioToBluetooth() {
        audioStateMachine.forceBluetooth()
    }

    fun routeToNone() {
        audioStateMachine.forceNone()
    }

    /**
     * Returns list of Bluetooth Audio (a generic entry if none is connected), Headset (if semantically plugged)
     * and Speaker
     */
    fun getAvailableDevices(): List<FMDevice> {
        val availableDevicesListBt = audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Bluetooth)
        val devices = mutableListOf<FMDevice>()

        if (availableDevicesListBt.isEmpty()) {
            // Generic Bluetooth entry shown when no Bluetooth audio device is connected
            devices += FMDevice(AudioDeviceType.Bluetooth, context.getString(R.string.bluetooth), isBluetoothStub = true)
        } else {
            for (device in availableDevicesListBt) {
                if (Logger.DEBUG) Log.d(TAG, device.toReadableString())
                devices += FMDevice(
                    AudioDeviceType.Bluetooth,
                    device.productName.toString()
                )
            }
        }

        // Uses the cached flag rather than a fresh provider query, unlike the Bluetooth entries
        // above.
        if (isHeadsetAvailable) {
            devices += FMDevice(AudioDeviceType.Headset, context.getString(R.string.headset))
        }
        // Speaker is always added last, so the list never has fewer than two entries, e.g. with
        // nothing connected it is [Bluetooth stub, Speaker].
        devices += FMDevice(AudioDeviceType.Speaker, context.getString(R.string.loudspeaker))

        return devices
    }

    fun getCurrentDevice(): FMDevice? {
        // Headset and Speaker entries carry a "now playing" subtitle; Bluetooth takes the first
        // listed device's product name and gives null when none is listed, and None gives null.
        return when (getAudioState().routedDevice) {
            AudioDeviceType.Headset -> {
                FMDevice(
                    AudioDeviceType.Headset,
                    context.getString(R.string.headset),
                    context.getString(R.string.now_playing_on_headset)
                )
            }
            AudioDeviceType.Speaker -> {
                FMDevice(
                    AudioDeviceType.Speaker,
                    context.getString(R.string.loudspeaker),
                    context.getString(R.string.now_playing_on_loudspeaker)
                )
            }
            AudioDeviceType.Bluetooth -> {
                audioDevicesProvider.getAvailableDevicesForType(AudioDeviceType.Bluetooth).firstOrNull()
                    ?.let { FMDevice(AudioDeviceType.Bluetooth, it.productName.toString()) }
            }
            else -> null
        }
    }

    /**
     * Compares where the provider says audio is actually routed with the state machine's device;
     * when they differ, e.g. provider reports Speaker while the state routes Headset, the sink is
     * sent to Headset, and nothing is routed when getCurrentDevice() returns null.
     */
    fun ensuringRoutedDevice(audioSink: AudioSink) {
        val audioDeviceInfo = audioDevicesProvider.currentRoutedDevice
        val routedDeviceTypeFromSink = if (audioDeviceInfo != null) audioDeviceInfo.audioDeviceType else null
        val uiRoutedDevice = getCurrentDevice()
        // If the UI and audioSink agree, do nothing
        if (routedDeviceTypeFromSink != uiRoutedDevice?.deviceType) {
            getCurrentDevice()?.deviceType?.let { audioSink.routeTo(it) }
        }
    }

    // This class is backing field getter/setter delegator.
    // Making the backing field private so we can ensure a synchronized access to it.
    private class SynchronizedState(defaultValue: ControllerInitialState) :
        ReadWriteProperty<Any, ControllerInitialState> {
        /**
         * Guarded by this delegate's own monitor, which is separate from the controller lock that
         * init() holds.
         */
        private var backingField: ControllerInitialState = defaultValue

        @Synchronized
        override fun getValue(thisRef: Any, property: KProperty<*>): ControllerInitialState {
            return backingField
        }

        @Synchronized
        override fun setValue(thisRef: Any, property: KProperty<*>, value: ControllerInitialState) {
            backingField = value
        }
    }
}
