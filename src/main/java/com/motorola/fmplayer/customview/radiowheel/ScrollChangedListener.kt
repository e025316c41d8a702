/*
 * Receives the wheel's per-frame scroll deltas plus start and finish notifications.
 */
package com.motorola.fmplayer.customview.radiowheel

interface ScrollChangedListener {
    fun onScrollChanged(distanceX: Int)
    fun onScrollStarted()
    fun onScrollFinished()
}
