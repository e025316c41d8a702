/*
 * Watches local broadcasts of audio state changes and, each time the routed output device changes,
 * reports how long the previous device was in use through CheckinMethods.audioOutputChanged. The
 * receiver callback and sendAudioRouteCheckinMessages share two fields: the last seen device and
 * the time that route started. Call registerAudioStateReceiver to begin tracking and
 * unRegisterAudioStateReceiver to stop. Both are guarded by the receiver field, so repeated calls
 * of either do nothing extra.
 */
package com.motorola.fmplayer.checkin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.audiorouting.AndroidAudioStateEmitter
import com.motorola.fmplayer.audiorouting.AudioDeviceType
import com.motorola.fmplayer.audiorouting.AudioState

class AudioDeviceObserver(
        private val context: Context,
        audioState: AudioState
) {

    /**
     * Seeded from the constructor's state, so the first broadcast is compared against the route in
     * effect at construction, not at registration.
     */
    private var previousAudioStateType: AudioDeviceType? = audioState.routedDevice
    /**
     * Start of the current route in elapsedRealtime milliseconds. It is set to -1 once a report
     * has used it, and sendAudioRouteCheckinMessages then skips until the receiver restarts the
     * timer.
     */
    private var audioRoutingTime: Long = SystemClock.elapsedRealtime()
    private var audioStateChangeReceiver: BroadcastReceiver? = null

    fun registerAudioStateReceiver() {
        if (audioStateChangeReceiver == null) {
            audioStateChangeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED == intent.action) {

                        val audioState = intent.getSerializableExtra(AndroidAudioStateEmitter.EXTRA_AUDIO_STATE) as AudioState

                        // A report is sent only when the routed device differs. It uses the
                        // previous device and the time since the route began, then the timer
                        // restarts. A repeated broadcast for the same device leaves the timer
                        // running.
                        if (previousAudioStateType != audioState.routedDevice) {
                            sendAudioRouteCheckinMessages(previousAudioStateType)
                            audioRoutingTime = SystemClock.elapsedRealtime()
                        }

                        previousAudioStateType = audioState.routedDevice
                    }
                }
            }
            with(LocalBroadcastManager.getInstance(context)) {
                registerReceiver(audioStateChangeReceiver!!, IntentFilter(AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED))
            }
        }
    }

    private fun sendAudioRouteCheckinMessages(audioDeviceType: AudioDeviceType?) {
        // For example, with audioRoutingTime at 10_000 and now at 25_000, 15_000 ms are reported
        // for the previous device.
        if (audioRoutingTime >= 0 && (SystemClock.elapsedRealtime() - audioRoutingTime) >= 0) {
            when (audioDeviceType) {
                // Speaker, headset and Bluetooth map to the codes s, h and b. A null or other
                // device type sends nothing, but the timer is still cleared below.
                AudioDeviceType.Speaker -> CheckinMethods.audioOutputChanged("s", SystemClock.elapsedRealtime() - audioRoutingTime)
                AudioDeviceType.Headset -> CheckinMethods.audioOutputChanged("h", SystemClock.elapsedRealtime() - audioRoutingTime)
                AudioDeviceType.Bluetooth -> CheckinMethods.audioOutputChanged("b", SystemClock.elapsedRealtime() - audioRoutingTime)
                else -> {
                }
            }
            audioRoutingTime = -1
        }
    }

    fun unRegisterAudioStateReceiver() {
        if (audioStateChangeReceiver != null) {
            with(LocalBroadcastManager.getInstance(context)) {
                unregisterReceiver(audioStateChangeReceiver!!)
            }
            // Clearing the field lets a later registerAudioStateReceiver create and register a
            // fresh receiver.
            audioStateChangeReceiver = null
        }
    }
}
