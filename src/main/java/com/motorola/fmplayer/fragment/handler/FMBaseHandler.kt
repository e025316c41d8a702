package com.motorola.fmplayer.fragment.handler

import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.Log

import com.motorola.fmplayer.FMMainActivity.BUNDLE_KEY_AUDIO_MODE
import com.motorola.fmplayer.FMMainActivity.BUNDLE_KEY_SUCCESS
import com.motorola.fmplayer.FMMainActivity.BUNDLE_KEY_VALUE
import com.motorola.fmplayer.fragment.FMBaseFragment
import com.motorola.fmplayer.utils.ActivityMessages
import com.motorola.fmplayer.utils.Logger

/**
 * The no-arg Handler binds to the calling thread's Looper, so construct this on a thread that has
 * one.
 */
abstract class FMBaseHandler(open val fragment: FMBaseFragment) :
    Handler() {

    companion object {
        private val TAG: String = Logger.getTag()
    }

    /** False while the fragment is detached, hidden or not added: its messages are then ignored. */
    protected val isFragmentShown: Boolean
        get() = fragment.activity != null && fragment.isVisible && fragment.isAdded

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // This return only leaves the base method. Subclasses call super first and check
        // isFragmentShown again before their own codes.
        if (!isFragmentShown) {
            if (Logger.DEBUG) {
                Log.d(
                    TAG,
                    "msg = [$msg] ignored, target fragment is not visible or added"
                )
            }
            return
        }
        val bundle = msg.data
        when (msg.what) {
            // Codes handled here are shared by all subclasses. A subclass case on the same code
            // (e.g. FM_BAND_CHANGED) runs in addition to this one.
            ActivityMessages.FM_POWER_ON -> fragment.radioOn()
            ActivityMessages.FM_SEEK_SUCCEED -> fragment.seekSucceeded(bundle.getInt(BUNDLE_KEY_VALUE))
            ActivityMessages.FM_TUNE_SUCCEED -> {
                val frequency = bundle.getInt(BUNDLE_KEY_VALUE)
                if (bundle.getBoolean(BUNDLE_KEY_SUCCESS)) {
                    fragment.tuneSucceeded(frequency)
                } else {
                    fragment.tuneFailed(frequency)
                }
            }
            ActivityMessages.FM_STOP_FMRADIO -> fragment.radioStopped()
            ActivityMessages.UPDATE_UI_FRAGMENTS -> fragment.updateUI()
            ActivityMessages.FM_BAND_CHANGED -> fragment.fmBandChanged(bundle.getInt(BUNDLE_KEY_VALUE))
            // Any nonzero FMPS_AUDIO_MODE is passed as true.
            ActivityMessages.FM_AUDIO_MODE -> fragment.audioModeChanged(bundle.getInt(BUNDLE_KEY_AUDIO_MODE) != 0)
            ActivityMessages.FM_RECORDING_STARTED -> fragment.recordingStarted(bundle.getBoolean(BUNDLE_KEY_SUCCESS))
            ActivityMessages.FM_RECORDING_STOPPED -> {
                // Null when the bundle carries no "recording_path".
                val uri = bundle.getParcelable<Uri>("recording_path")
                fragment.recordingStopped(bundle.getBoolean(BUNDLE_KEY_SUCCESS), uri)
            }
            ActivityMessages.FM_CLEAR_FRAGMENT -> fragment.clear()
        }
    }

    fun removeAllMessages() {
        // A null token removes every pending callback and message.
        removeCallbacksAndMessages(null)
    }
}
