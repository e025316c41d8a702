package com.motorola.fmplayer.fragment.handler

import android.os.Message

import com.motorola.fmplayer.fragment.FMAllStationsFragment

/**
 * Codes 13 and 14 are handled only here, on top of the shared codes handled in FMBaseHandler.
 */
class FMAllStationsHandler(override val fragment: FMAllStationsFragment) : FMBaseHandler(fragment) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!isFragmentShown) return
        when (msg.what) {
            // The seek result is reported before scanning is marked as started.
            14 -> {
                fragment.seekSucceeded(msg.data.getInt("FMPS_VALUE"))
                fragment.startedScanning()
            }
            13 -> fragment.finishedScanning()
            24 -> fragment.updateUI()
        }
    }
}
