/*
 * Pairs an audio output type with display labels and derives its icon from the type.
 */
package com.motorola.fmplayer.model

import com.motorola.fmplayer.R
import com.motorola.fmplayer.audiorouting.AudioDeviceType

class FMDevice(val deviceType: AudioDeviceType, val displayName: String,
               val placeholderDisplayName:String = displayName,
               val isBluetoothStub: Boolean = false) {

    /**
     * Types other than Headset, Speaker and Bluetooth get the question-mark icon.
     */
    val image: Int
        get() = when (deviceType) {
            AudioDeviceType.Headset -> R.drawable.ic_headset
            AudioDeviceType.Speaker -> R.drawable.ic_loudspeaker
            AudioDeviceType.Bluetooth -> R.drawable.ic_bluetooth
            else -> R.drawable.ic_question_mark
        }
}
