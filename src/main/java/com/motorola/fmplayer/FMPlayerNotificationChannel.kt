/*
 * Makes sure the app's notification channel, id "default_channel", exists on Android O and later.
 * It is created at low importance and named after the app.
 */
package com.motorola.fmplayer

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import com.motorola.fmplayer.utils.Logger.DEBUG
import com.motorola.fmplayer.utils.Logger

class FMPlayerNotificationChannel(
    private val context: Context
) {

    private val notificationManager = context.getSystemService(
        NotificationManager::class.java
    )

    fun createIfNeeded() {
        if (DEBUG) {
            Log.d(TAG, "createIfNeeded() called")
        }
        // Channels only exist from O onward, and the short-circuit keeps getNotificationChannel
        // from being called on older releases. Calling this again after the channel exists creates
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel(ID) == null
        ) {
            create()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun create(): NotificationChannel {
        if (DEBUG) {
            Log.d(TAG, "create() called")
        }
        val channelName: CharSequence = context.getString(R.string.app_name)
        val channel = NotificationChannel(ID, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        // createIfNeeded ignores this returned channel.
        return channel
    }

    companion object {

        private val TAG = Logger.getTag()

        const val ID = "default_channel"

    }

}
