/*
 * Runs the recording migration as a foreground IntentService on its worker thread. onCreate posts
 * the notification, sets StorageMigration.isExecuting and broadcasts the start locally.
 * onHandleIntent migrates internal storage first, then external storage. Only during the external
 * step does a receiver listen for SD card removal and abort the helper. onDestroy clears the flag,
 * broadcasts the finish and removes the notification.
 */
package com.motorola.fmplayer.recording.migration

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.fmplayer.FMPlayerNotificationChannel
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.NotificationId

/**
 * The default name gives a no-argument constructor, which the platform needs to instantiate the
 * service.
 */
class StorageMigratorService @JvmOverloads constructor(name: String? = "StorageMigratorService") : IntentService(name) {

    /**
     * Created with this service as its Context, which the helper only touches lazily once a
     * migration runs.
     */
    private val helper = StorageMigratorHelper(this)

    /**
     * onReceive runs on the main thread while the migration runs on the worker thread; each of the
     * three filtered actions aborts the migration, whichever volume it concerns.
     */
    private val sdCardEjectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Abort the migration on SD card removal
            if (Logger.DEBUG) {
                Log.w(TAG, "SD Card ejected, aborting migration")
            }
            helper.abortMigration()
        }
    }

    companion object {

        private val TAG = Logger.getTag()

        private const val INTENT = "com.motorola.fmplayer.START_STORAGE_MIGRATION"

        /**
         * Start a foreground service that migrates the recording files
         */
        @JvmStatic
        fun startMigration(context: Context) {
            val intent = Intent(context, StorageMigratorService::class.java)
            intent.action = INTENT
            // A service started this way must call startForeground promptly, which onCreate does
            // through enterForeground.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        enterForeground()
        // Notify that the migration started
        StorageMigration.isExecuting = true
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(StorageMigration.ACTION_MIGRATION_STARTED))
    }

    /**
     * Runs on the IntentService worker thread; once it returns, the service stops itself and
     * onDestroy follows.
     */
    override fun onHandleIntent(intent: Intent?) {
        // Migrate internal files
        helper.migrateInternal(this)

        // Start listening to SD Card removal
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        filter.addAction(Intent.ACTION_MEDIA_EJECT)
        // Media broadcasts carry a file: data Uri, so a filter without this scheme would never
        // match them.
        filter.addDataScheme(ContentResolver.SCHEME_FILE)
        filter.priority = Int.MAX_VALUE
        registerReceiver(sdCardEjectedReceiver, filter)

        // Migrate external files
        helper.migrateExternal(this)

        // Stop listening to SD Card removal
        unregisterReceiver(sdCardEjectedReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared before the broadcast, so listeners reading it on receipt see false.
        StorageMigration.isExecuting = false
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(StorageMigration.ACTION_MIGRATION_FINISHED))
        leaveForeground()
    }

    private fun enterForeground() {
        FMPlayerNotificationChannel(this).createIfNeeded()

        startForeground(NotificationId.MIGRATION, NotificationCompat.Builder(this, FMPlayerNotificationChannel.ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getText(R.string.notification_storage_migration))
            .setSmallIcon(R.drawable.stat_notify_fmradio)
            .build()
        )
    }

    private fun leaveForeground() {
        // Passing true also removes the migration notification.
        stopForeground(true)
    }
}
