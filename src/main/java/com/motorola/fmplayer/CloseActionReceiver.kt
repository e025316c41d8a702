/*
 * Sends and listens for an in-process "close" broadcast through LocalBroadcastManager, so that
 * several open screens can close together. Each instance wraps a callback in one receiver via
 * register and removes it with unregister. The static sendCloseMessage reaches every receiver
 * still registered in the same process.
 */
package com.motorola.fmplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.utils.Logger

/**
 * Helper class to send/receive action to close all opened windows/apps
 */
class CloseActionReceiver(context: Context) {

    private var broadcastManager = LocalBroadcastManager.getInstance(context)
    private var receiver: BroadcastReceiver? = null

    fun register(callback: () -> Unit) {
        if (Logger.DEBUG) Log.d(TAG, "register() called")
        // Calling register again replaces the stored reference, so unregister removes only the
        // most recent receiver.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (Logger.DEBUG) Log.d(TAG, "onReceive() called with intent = [$intent]")
                callback()
            }
        }
        broadcastManager.registerReceiver(receiver!!, IntentFilter(ACTION_CLOSE))
    }

    fun unregister() {
        if (Logger.DEBUG) Log.d(TAG, "unregister() called")
        // Does nothing if register was never called.
        receiver?.let {
            broadcastManager.unregisterReceiver(it)
        }
    }

    companion object {
        private val TAG = Logger.getTag()
        /**
         * The same action string is used by the filter in register and by sendCloseMessage.
         */
        private const val ACTION_CLOSE = "close"

        /**
         * Sends action to close all main apps (Settings, Recordings etc).
         */
        @JvmStatic
        fun sendCloseMessage(context: Context) {
            if (Logger.DEBUG) Log.d(TAG, "sendCloseMessage() called")
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_CLOSE))
        }
    }
}
