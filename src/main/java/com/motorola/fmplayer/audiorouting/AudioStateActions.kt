/*
 * Events and user choices to which each AudioState answers by returning its successor; AudioState
 * supplies stay-put defaults.
 */
package com.motorola.fmplayer.audiorouting

interface AudioStateActions {
    fun headsetAttached(): AudioState

    fun headsetDetached(): AudioState

    fun bluetoothAttached(): AudioState

    fun bluetoothDetached(): AudioState

    fun forceSpeaker(): AudioState

    fun forceHeadset(): AudioState

    fun forceBluetooth(): AudioState

    fun forceNone(): AudioState
}
