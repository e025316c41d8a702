/*
 * Lets a caller hear when a storage migration starts or finishes, through the app-local broadcast
 * manager. register builds a receiver for both migration actions, hands it to that manager and
 * keeps it in a field. Each matching broadcast then runs the given callback. unregister removes
 * the kept receiver, or does nothing if register was never called.
 */
package com.motorola.fmplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.recording.migration.StorageMigration
import com.motorola.fmplayer.utils.Logger

class MigrationStatusReceiver(context: Context) {

    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Set by register; it stays null until then, so unregister has nothing to remove.
     */
    private var receiver: BroadcastReceiver? = null

    fun register(callback: () -> Unit) {
        if (Logger.DEBUG) {
            Log.d(TAG, "register() called")
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (Logger.DEBUG) {
                    Log.d(TAG, "onReceive() called with intent = [$intent]")
                }

                // The callback gets no intent, so it cannot tell a started broadcast from a
                // finished one.
                callback()
            }
        }
        val filter = IntentFilter().apply {
            addAction(StorageMigration.ACTION_MIGRATION_STARTED)
            addAction(StorageMigration.ACTION_MIGRATION_FINISHED)
        }
        broadcastManager.registerReceiver(receiver, filter)
        this.receiver = receiver
    }

    fun unregister() {
        if (Logger.DEBUG) {
            Log.d(TAG, "unregister() called")
        }

        receiver?.let { broadcastManager.unregisterReceiver(it) }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
