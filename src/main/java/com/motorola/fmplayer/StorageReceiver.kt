/*
 * Listens system-wide for media being mounted. On each mount it runs the injected file-system
 * helper's migration check on a new background thread. register and unregister share the one
 * receiver field, so both must use the same context.
 */
package com.motorola.fmplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.motorola.fmplayer.recording.FileSystemHelper
import com.motorola.fmplayer.utils.Logger
import kotlin.concurrent.thread
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StorageReceiver : KoinComponent {

    private val fileSystemHelper: FileSystemHelper by inject()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Logger.DEBUG) {
                Log.d(TAG, "Media mounted")
            }

            if (context != null) {
                // The work leaves the main thread so onReceive returns at once. The thread then
                // waits 100 ms before calling the helper.
                thread {
                    Thread.sleep(100L)
                    fileSystemHelper.startStorageMigrationIfNeeded(context)
                }
            }
        }
    }

    fun register(context: Context) {
        val filter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply {
            // Mount intents carry a file URI as data, and a filter with no data scheme would not
            // match intents that carry data.
            addDataScheme("file")
            priority = Int.MAX_VALUE
        }
        context.registerReceiver(receiver, filter)
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(receiver)
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
