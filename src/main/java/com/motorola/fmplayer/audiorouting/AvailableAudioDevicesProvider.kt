/*
 * Keeps a map of output sink audio devices keyed by device id. init fills the map from
 * AudioManager, registers this object for framework device callbacks and stores two listeners. The
 * callbacks then keep the map current and pass each listener the AudioDeviceType of a device that
 * newly enters or leaves the map. deinit unregisters and drops the listeners. Map access is
 * synchronized on the instance, so lookups by type can run while callbacks change the map.
 */
package com.motorola.fmplayer.audiorouting

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.audioDeviceType
import com.motorola.fmplayer.utils.isBluetooth
import com.motorola.fmplayer.utils.isHeadset
import com.motorola.fmplayer.utils.isSpeaker
import com.motorola.fmplayer.utils.priority
import com.motorola.fmplayer.utils.toReadableString
import kotlin.properties.Delegates

class AvailableAudioDevicesProvider : AudioDeviceCallback() {
    companion object {
        private val TAG = Logger.getTag()
    }

    /**
     * Keyed by AudioDeviceInfo.id, so a device reported again replaces its entry instead of adding
     * a second one.
     */
    private val availableDevices: MutableMap<Int, AudioDeviceInfo> = mutableMapOf()
    private var onAvailableDeviceAdded: ((AudioDeviceType) -> Unit)? = null
    private var onAvailableDeviceRemoved: ((AudioDeviceType) -> Unit)? = null
    /**
     * Setting this only logs the old and new device when debugging is on; nothing in this class
     * reads it.
     */
    var currentRoutedDevice: AudioDeviceInfo? by Delegates.observable(null) { _, oldValue, newValue ->
        if (Logger.DEBUG) Log.d(TAG, "Current routed device changed from ${oldValue?.toReadableString()} to ${newValue?.toReadableString()}")
    }

    fun init(
        audioManager: AudioManager,
        onDeviceAddedCallback: ((AudioDeviceType) -> Unit)?,
        onDeviceRemovedCallback: ((AudioDeviceType) -> Unit)?
    ) {
        synchronized(this) {
            // Clearing first makes a repeated init rebuild the map rather than keep stale devices.
            availableDevices.clear()
            // Only sinks are kept, the same filter the add and remove callbacks apply.
            audioManager
                 .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                 .asSequence()
                 .filter { it.isSink }
                 .forEach { availableDevices[it.id] = it }
        }
        audioManager.registerAudioDeviceCallback(this, null)
        onAvailableDeviceAdded = onDeviceAddedCallback
        onAvailableDeviceRemoved = onDeviceRemovedCallback
    }

    /**
     * The map keeps its contents; only the callback registration and the listeners are dropped.
     */
    fun deinit(audioManager: AudioManager) {
        audioManager.unregisterAudioDeviceCallback(this)
        onAvailableDeviceRemoved = null
        onAvailableDeviceAdded = null
    }

    @Synchronized
    fun getAvailableDevicesForType(type: AudioDeviceType): List<AudioDeviceInfo> {
        // Returns matching devices ordered by ascending priority; for example, Bluetooth devices
        // with priorities 2 and 1 come back with the priority-1 device first, and None always
        // yields an empty list.
        return availableDevices
            .values
            .filter {
                when (type) {
                    AudioDeviceType.None -> false
                    AudioDeviceType.Headset -> it.isHeadset
                    AudioDeviceType.Bluetooth -> it.isBluetooth
                    AudioDeviceType.Speaker -> it.isSpeaker
                }
            }
            .sortedBy { it.priority }
    }

    @Synchronized
    override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>?) {
        if (addedDevices != null) {
            for (device in addedDevices.filter { it.isSink }) {
                if (Logger.DEBUG) Log.d(TAG, "Received onAudioDevicesAdded() from framework with ${device.toReadableString()}")
                // put returns the previous entry for a known id, so a device already in the map
                // does not fire the listener again.
                if (null == availableDevices.put(device.id, device)) {
                    if (Logger.DEBUG) Log.d(TAG, "Adding new device ${device.toReadableString()}")
                    onAvailableDeviceAdded?.invoke(device.audioDeviceType)
                }
            }
        }
    }

    @Synchronized
    override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>?) {
        if (removedDevices != null) {
            for (device in removedDevices.filter { it.isSink }) {
                if (Logger.DEBUG) Log.d(TAG, "Received onAudioDevicesRemoved() from framework with ${device.toReadableString()}")
                // remove returns null for an unknown id, so only devices that were in the map
                // notify the listener.
                if (null != availableDevices.remove(device.id)) {
                    if (Logger.DEBUG) Log.d(TAG, "Removing device ${device.toReadableString()}")
                    onAvailableDeviceRemoved?.invoke(device.audioDeviceType)
                }
            }
        }
    }
}
