/*
 * Holds the current AudioState and turns each outside event or force request into exactly one
 * transition. When debug logging is on it logs the state it starts from, asks that state for its
 * successor, and assigns the result. The assignment goes through the delegate, which routes audio
 * on every call and broadcasts only when the state differs. The state starts as Initial, which
 * ignores all events, so callers have to assign audioState before any event changes it.
 */
package com.motorola.fmplayer.audiorouting

import android.util.Log
import com.motorola.fmplayer.utils.Logger

class AudioStateMachine(emitter: AudioStateEmitter, router: AudioRouter) {
    /**
     * The setter is public, so callers can jump to any state without a transition; this is
     * required to leave Initial.
     */
    var audioState by audioStateDelegate(router, emitter)

    fun forceNone() {
        if (Logger.DEBUG) Log.d(TAG, "forceNone() called with state $audioState")
        audioState = audioState.forceNone()
    }

    fun forceSpeaker() {
        if (Logger.DEBUG) Log.d(TAG, "forceSpeaker() called with state $audioState")
        audioState = audioState.forceSpeaker()
    }

    fun forceHeadset() {
        if (Logger.DEBUG) Log.d(TAG, "forceHeadset() called with state $audioState")
        audioState = audioState.forceHeadset()
    }

    fun forceBluetooth() {
        if (Logger.DEBUG) Log.d(TAG, "forceBluetooth() called with state $audioState")
        audioState = audioState.forceBluetooth()
    }

    fun onBluetoothAudioDeviceAttached() {
        if (Logger.DEBUG) Log.d(TAG, "onBluetoothAudioDeviceAttached() called with state $audioState")
        // Example: from NoAvailableNoAudio this yields BTAvailableNoAudio, whose routedDevice is
        // None, so nothing plays until forceBluetooth.
        audioState = audioState.bluetoothAttached()
    }

    fun onBluetoothAudioDeviceDetached() {
        if (Logger.DEBUG) Log.d(TAG, "onBluetoothAudioDeviceDetached() called with state $audioState")
        audioState = audioState.bluetoothDetached()
    }

    fun onWiredHeadsetAttached() {
        if (Logger.DEBUG) Log.d(TAG, "onWiredHeadsetAttached() called with state $audioState")
        audioState = audioState.headsetAttached()
    }

    fun onWiredHeadsetDetached() {
        if (Logger.DEBUG) Log.d(TAG, "onWiredHeadsetDetached() called with state $audioState")
        audioState = audioState.headsetDetached()
    }
}
