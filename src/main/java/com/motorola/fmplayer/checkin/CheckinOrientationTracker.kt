/*
 * Adds up the milliseconds spent in portrait and in landscape for checkin reporting.
 * orientationChanged closes the running interval, adding its length to the previous orientation's
 * total, then starts a new interval. reset also closes the interval but then zeroes both totals
 * and clears the current orientation. getTuples reports the totals in whole seconds, so it has to
 * be read before reset.
 */
package com.motorola.fmplayer.checkin

import android.os.SystemClock
import android.util.Log
import com.motorola.fmplayer.utils.Logger
import java.util.Vector
import java.util.concurrent.TimeUnit

class CheckinOrientationTracker {

    companion object {
        private val TAG = CheckinOrientationTracker::class.java.simpleName
        private const val KEY_PORTRAIT_TIME = "pt"
        private const val KEY_LANDSCAPE_TIME = "lt"
    }

    private var lastOrientation = CheckinOrientation.NONE

    /**
     * -1 means no interval is open; notifyCheckin adds time only while this is positive.
     */
    private var lastStartTime = -1L

    private var portraitDuration: Long = 0

    private var landscapeDuration: Long = 0

    /**
     * Calling again with the current orientation does nothing, so the running interval keeps
     * going.
     */
    fun orientationChanged(newOrientation: CheckinOrientation) {
        if (newOrientation != lastOrientation) {
            if (Logger.DEBUG) {
                Log.d(TAG, "New orientation: $newOrientation")
            }
            notifyCheckin()
            lastStartTime = SystemClock.elapsedRealtime()
            lastOrientation = newOrientation
        }
    }

    fun reset() {
        if (Logger.DEBUG) {
            Log.d(TAG, "Reset")
        }
        notifyCheckin()
        
        lastStartTime = -1L
        lastOrientation = CheckinOrientation.NONE

        portraitDuration = 0
        landscapeDuration = 0
    }

    private fun notifyCheckin() {
        val orientation = lastOrientation
        if (lastStartTime > 0) {
            val currTime = SystemClock.elapsedRealtime()
            // For example, a start of 5_000 and a current time of 65_000 add 60_000 ms to the
            // total for lastOrientation; NONE adds nothing.
            val diff = currTime - lastStartTime
            when (orientation) {
                CheckinOrientation.PORTRAIT -> portraitDuration += diff
                CheckinOrientation.LANDSCAPE -> landscapeDuration += diff
                else -> {
                }
            }
        }
    }

    fun getTuples(): Collection<KeyValuePair> {
        val tuples = Vector<KeyValuePair>()

        // toSeconds truncates, so 1_999 ms gives "1", and under 1_000 ms gives "0" while still
        // being included.
        if (portraitDuration > 0) {
            tuples.add(KeyValuePair(KEY_PORTRAIT_TIME, TimeUnit.MILLISECONDS.toSeconds(portraitDuration).toString()))
        }

        if (landscapeDuration > 0) {
            tuples.add(KeyValuePair(KEY_LANDSCAPE_TIME, TimeUnit.MILLISECONDS.toSeconds(landscapeDuration).toString()))
        }

        return tuples
    }
}
