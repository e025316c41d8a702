/*
 * Sorts an AudioDeviceInfo into Bluetooth, headset, speaker or other, and turns that into a
 * priority rank and an AudioDeviceType, plus readable text. Each of the three class checks
 * requires the device to be a sink, and priority and audioDeviceType test them in the same order:
 * Bluetooth, then headset, then speaker.
 */
@file:JvmName("AudioDeviceUtils")

package com.motorola.fmplayer.utils

import android.media.AudioDeviceInfo
import com.motorola.fmplayer.audiorouting.AudioDeviceType

/**
 * A lower number means a higher rank: Bluetooth A2DP sink 0, wired headset 1, headphones 2, USB
 * headset or any other headset sink 3, dock 4, built-in speaker 5, other sinks 6, non-sinks 7. For
 * example, an HDMI sink is not on the headset exclusion list, so it gets 3.
 */
val AudioDeviceInfo.priority: Int
    get() {
        return when {
            isBluetooth -> 0
            isHeadset -> when (type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> 1
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 2
                AudioDeviceInfo.TYPE_USB_HEADSET -> 3
                else -> 3 //DUMMY VALUE
            }

            isSpeaker -> when (type) {
                AudioDeviceInfo.TYPE_DOCK -> 4
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 5
                else -> 5
            }
            isSink -> 6
            else -> 7
        }
    }

val AudioDeviceInfo.typeString: String
    get() {
        return when (type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headphones"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headset"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Builtin speaker"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Builtin earpiece"
            AudioDeviceInfo.TYPE_AUX_LINE -> "Aux line"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Builtin mic"
            AudioDeviceInfo.TYPE_BUS -> "Bus"
            AudioDeviceInfo.TYPE_DOCK -> "Dock"
            AudioDeviceInfo.TYPE_FM_TUNER -> "FM Tuner"
            AudioDeviceInfo.TYPE_FM -> "FM"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI Arc"
            AudioDeviceInfo.TYPE_IP -> "IP"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line analog"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Line digital"
            AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony"
            AudioDeviceInfo.TYPE_TV_TUNER -> "Tv tuner"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB device"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
            else -> "Unknown"
        }
    }

/**
 * Accepts a null receiver and returns the text null instead of throwing.
 */
fun AudioDeviceInfo?.toReadableString(): String {
    if (this == null) {
        return "null"
    }

    return "${this.productName}[id=${this.id}, isSink=${this.isSink}, type=${this.typeString}]"
}

val AudioDeviceInfo.isSpeaker: Boolean
    get() {
        return isSink && type in listOf(
            AudioDeviceInfo.TYPE_DOCK, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        )
    }

val AudioDeviceInfo.isHeadset: Boolean
    get() {
        // Any sink whose type is not excluded counts as a headset, so types such as HDMI or USB
        // device fall into this class.
        return isSink && type !in listOf(
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_TELEPHONY,
            AudioDeviceInfo.TYPE_FM_TUNER,
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_DOCK
        )
    }

val AudioDeviceInfo.isBluetooth: Boolean
    get() {
        return isSink && type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    }

/**
 * Follows the same order as priority, so devices ranked 6 or 7 map to None.
 */
val AudioDeviceInfo.audioDeviceType get() = when {
    isBluetooth -> AudioDeviceType.Bluetooth
    isHeadset -> AudioDeviceType.Headset
    isSpeaker -> AudioDeviceType.Speaker
    else -> AudioDeviceType.None
}
