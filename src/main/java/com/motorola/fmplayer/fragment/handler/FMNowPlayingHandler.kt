package com.motorola.fmplayer.fragment.handler

import android.os.Message

import com.motorola.fmplayer.fragment.FMNowPlayingFragment

class FMNowPlayingHandler(override val fragment: FMNowPlayingFragment) : FMBaseHandler(
    fragment
) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!isFragmentShown) return
        when (msg.what) {
            // The band change for 16 is already forwarded by the base class, so updateBand runs in
            // addition to it.
            14 -> {
                fragment.seekSucceeded(msg.data.getInt("FMPS_VALUE"))
            }
            16 -> {
                fragment.updateBand()
            }
            25 -> fragment.updateUI()
        }
    }

}
