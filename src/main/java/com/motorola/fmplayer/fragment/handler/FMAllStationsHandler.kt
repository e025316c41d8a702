/*
 * Passes handler messages to the all-stations fragment. The base class handles the shared codes
 * first, and this class then adds the scan codes and its own UI refresh, but only while the
 * fragment is shown.
 */
package com.motorola.fmplayer.fragment.handler

import android.os.Message

import com.motorola.fmplayer.FMMainActivity.BUNDLE_KEY_VALUE
import com.motorola.fmplayer.fragment.FMAllStationsFragment
import com.motorola.fmplayer.utils.ActivityMessages

/**
 * Codes FM_SCAN_SUCCEED and FM_SCANNING are handled only here, on top of the shared codes handled
 * in FMBaseHandler.
 */
class FMAllStationsHandler(override val fragment: FMAllStationsFragment) : FMBaseHandler(fragment) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!isFragmentShown) return
        when (msg.what) {
            ActivityMessages.FM_SCANNING -> {
                // The bundle's int value is reported as a seek result, so the shown frequency
                // follows the scan, before startedScanning marks the scan as running.
                fragment.seekSucceeded(msg.data.getInt(BUNDLE_KEY_VALUE))
                fragment.startedScanning()
            }
            ActivityMessages.FM_SCAN_SUCCEED -> fragment.finishedScanning()
            ActivityMessages.UPDATE_UI_FRAGMENT_ALL_STATIONS -> fragment.updateUI()
        }
    }
}
