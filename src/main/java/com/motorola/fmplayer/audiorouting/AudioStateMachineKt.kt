/*
 * Builds the observable property delegate that backs AudioStateMachine.audioState and the log tag
 * shared by this package. The delegate starts at AudioState.Initial and reacts after each write.
 */
@file:JvmName("AudioStateMachineKt")

package com.motorola.fmplayer.audiorouting

import android.util.Log
import com.motorola.fmplayer.utils.Logger
import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Internal so that AudioStateMachine logs under the same tag.
 */
internal val TAG: String = Logger.getTag()

// Routes audio on every assignment and broadcasts only real state changes
internal fun audioStateDelegate(router: AudioRouter, emitter: AudioStateEmitter): ReadWriteProperty<AudioStateMachine, AudioState> =
    object : ObservableProperty<AudioState>(AudioState.Initial) {
        override fun afterChange(property: KProperty<*>, oldValue: AudioState, newValue: AudioState) {
            // Routing runs before the broadcast, so listeners hear of the new state only after the
            // router has been given its device.
            router.routeTo(newValue.routedDevice)

            // Enum constants are singletons, so this compares identity; a transition that returns
            // the same state sends no broadcast.
            if (oldValue != newValue) {
                if (Logger.DEBUG) Log.d(TAG, "Audio machine state changed from $oldValue to $newValue")
                emitter.broadcastAudioStateChanged(newValue)
            }
        }
    }
