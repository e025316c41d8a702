package com.motorola.fmplayer.fragment.handler

import android.os.Message
import android.util.Log

import com.motorola.fmplayer.fragment.FMFavoritesFragment
import com.motorola.fmplayer.utils.ActivityMessages
import com.motorola.fmplayer.utils.Logger

class FMFavoritesHandler(override val fragment: FMFavoritesFragment) : FMBaseHandler(fragment) {

    companion object {
        private val TAG: String = Logger.getTag()
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!isFragmentShown) return
        // Every code other than UPDATE_CURRENT_PRESET_LIST is logged here as unknown, including
        // those the base class already handled.
        when (msg.what) {
            ActivityMessages.UPDATE_CURRENT_PRESET_LIST -> fragment.updatePresetList()
            else -> if (Logger.DEBUG) {
                Log.d(TAG, "unknown message: ${msg.what}")
            }
        }
    }
}
