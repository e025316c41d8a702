package com.motorola.fmplayer.fragment.handler

import android.os.Message

import com.motorola.fmplayer.FMMainActivity.BUNDLE_KEY_VALUE
import com.motorola.fmplayer.fragment.FMNowPlayingFragment
import com.motorola.fmplayer.utils.ActivityMessages

class FMNowPlayingHandler(override val fragment: FMNowPlayingFragment) : FMBaseHandler(
    fragment
) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!isFragmentShown) return
        when (msg.what) {
            // The band change for FM_BAND_CHANGED is already forwarded by the base class, so
            // updateBand runs in addition to it.
            ActivityMessages.FM_SCANNING -> {
                fragment.seekSucceeded(msg.data.getInt(BUNDLE_KEY_VALUE))
            }
            ActivityMessages.FM_BAND_CHANGED -> {
                fragment.updateBand()
            }
            ActivityMessages.UPDATE_UI_FRAGMENTS_NOW_PLAYING -> fragment.updateUI()
        }
    }

}
