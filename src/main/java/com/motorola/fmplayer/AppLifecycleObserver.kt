/*
 * Reports the current screen orientation to the checkin layer each time the observed lifecycle
 * reaches ON_STOP. The context is kept only to read the configuration at that moment.
 */
package com.motorola.fmplayer

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.checkin.getCheckinOrientation
import com.motorola.fmplayer.utils.Logger

/**
 * Observer used to listen to lifecycle changes
 *
 * @property context used to read the current orientation
 */
class AppLifecycleObserver(private val context: Context) : LifecycleObserver {

    companion object {
        private val TAG = Logger.getTag()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        if (Logger.DEBUG) Log.d(TAG, "onEnterBackground called")
        // Orientation is read at stop time rather than cached, so the report reflects the
        // configuration in effect when the lifecycle stops.
        val currentOrientation = context.resources.configuration.orientation
        CheckinMethods.orientationChanged(getCheckinOrientation(currentOrientation, false))
    }
}
