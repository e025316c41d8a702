/*
 * Base for the radio fragments, giving empty defaults for the tuner view callbacks so subclasses
 * override only the ones they need. It also holds the host's FMDelegate and an optional handler.
 * The delegate is set in onAttach, and the handler's queued messages are removed in onDestroy.
 */
package com.motorola.fmplayer.fragment

import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.motorola.fmplayer.fragment.handler.FMBaseHandler
import com.motorola.fmplayer.fragment.handler.RadioTunerViewDelegate
import kotlin.jvm.JvmField

abstract class FMBaseFragment : Fragment(), RadioTunerViewDelegate {
    var handler: FMBaseHandler? = null
    @JvmField
    protected var mFMDelegate: FMDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Otherwise the field is left unchanged, which is null on first attach.
        if (context is FMDelegate) {
            mFMDelegate = context
        }
    }

    override fun seekSucceeded(frequency: Int) {}
    override fun tuneSucceeded(frequency: Int) {}
    override fun tuneFailed(frequency: Int) {}
    override fun updateUI() {}
    override fun radioOn() {}
    override fun radioStopped() {}
    override fun recordingStarted(success: Boolean) {}
    override fun recordingStopped(success: Boolean, uri: Uri?) {}
    override fun audioModeChanged(isStereo: Boolean) {}
    override fun fmBandChanged(band: Int) {}
    open fun clear() {}

    override fun onDestroy() {
        super.onDestroy()
        // Drop any pending handler messages once the fragment is destroyed
        if (handler != null) {
            handler!!.removeAllMessages()
        }
    }
}
