/*
 * Announces audio routing state changes to receivers in the same app process through
 * LocalBroadcastManager. Receivers register for ACTION_AUDIO_STATE_CHANGED and read the AudioState
 * from EXTRA_AUDIO_STATE.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.utils.Logger

class AndroidAudioStateEmitter(context: Context) : AudioStateEmitter {

    private val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    override fun broadcastAudioStateChanged(audioState: AudioState) {
        if (Logger.DEBUG) {
            Log.d(TAG, "Broadcasting new audio state $audioState")
        }
        // AudioState goes in as an extra, so it must be Parcelable or Serializable for this
        // putExtra call to compile.
        val intent = Intent(ACTION_AUDIO_STATE_CHANGED)
            .putExtra(EXTRA_AUDIO_STATE, audioState)
        // The local broadcast manager delivers only to receivers registered with it, not to other
        // apps.
        localBroadcastManager.sendBroadcast(intent)
    }

    companion object {
        private val TAG = Logger.getTag()
        const val ACTION_AUDIO_STATE_CHANGED =
            "com.motorola.fmplayer.AUDIO_STATE_CHANGED"
        const val EXTRA_AUDIO_STATE =
            "com.motorola.fmplayer.EXTRA_AUDIO_STATE"
    }
}
