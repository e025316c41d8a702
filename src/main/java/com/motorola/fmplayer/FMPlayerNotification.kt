/*
 * Keeps the last frequency and station name in fields so that every rebuild draws the same pair:
 * showRadioOnNotification sets both and promotes the service with the built notification, while
 * updateStationName changes only the name and posts again under the same id. Both paths go through
 * build, which reads the seek mode setting afresh each time, so the toggle's icon matches the
 * setting whenever the notification is redrawn. cancelNotifications removes it by that same shared
 * id.
 */
package com.motorola.fmplayer

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.motorola.fmplayer.service.MotoFMPlayerService
import com.motorola.fmplayer.utils.FMUtils
import com.motorola.fmplayer.utils.NotificationId
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The radio's notification, which keeps the service in the foreground: the frequency and the
 * station's name, with previous and next (favourite or station, as the seek mode says), the seek
 * mode toggle and stop. Each button sends its action to MotoFMPlayerService; a tap opens the app.
 */
class FMPlayerNotification(private val context: Context) {

    private val notificationManager = context.getSystemService(NotificationManager::class.java)
    /**
     * Both start empty and are read by build, so showRadioOnNotification must set them before the
     * first notification is drawn.
     */
    private var frequency = ""
    private var stationName = ""

    fun showRadioOnNotification(service: Service, frequency: String, stationName: String) {
        this.frequency = frequency
        this.stationName = stationName
        // On Android 8 and later a notification needs an existing channel, so the channel is made
        // before startForeground on every show.
        FMPlayerNotificationChannel(context).createIfNeeded()
        service.startForeground(NotificationId.SERVICE, build())
    }

    /** Redraws the notification with the new name while it is shown; does nothing otherwise. */
    fun updateStationName(stationName: String?) {
        this.stationName = stationName ?: ""
        // activeNotifications lists only this app's posted notifications; without this check, a
        // name change after cancelNotifications would post the notification again.
        if (notificationManager.activeNotifications.any { it.id == NotificationId.SERVICE }) {
            notificationManager.notify(NotificationId.SERVICE, build())
        }
    }

    fun cancelNotifications() {
        notificationManager.cancel(NotificationId.SERVICE)
    }

    /**
     * Builds a new notification on each call, so the seek mode icon and the texts always come from
     * the current fields and settings.
     */
    private fun build() = NotificationCompat.Builder(context, FMPlayerNotificationChannel.ID)
        .setSmallIcon(R.drawable.ic_notification_radio)
        .setContentTitle(frequency)
        .setContentText(stationName)
        .setContentIntent(context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 is used for the launch intent; if the package has no launch intent,
            // the notification has no tap action.
            PendingIntent.getActivity(context, 0, it, FLAGS)
        })
        .setOngoing(true)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(R.drawable.ic_notification_previous, context.getString(R.string.notification_previous),
            serviceAction(MotoFMPlayerService.NOTIFICATION_FM_PLAY_PREV))
        .addAction(ThemeResources.getSeekModeIconResource(FMUtils.isSeekByFavoriteEnable(context)),
            context.getString(R.string.notification_seek_by_favorites),
            serviceAction(MotoFMPlayerService.NOTIFICATION_FM_FV_TOGGLE))
        .addAction(R.drawable.ic_notification_next, context.getString(R.string.notification_next),
            serviceAction(MotoFMPlayerService.NOTIFICATION_FM_PLAY_NEXT))
        .addAction(R.drawable.ic_notification_stop, context.getString(R.string.notification_stop),
            serviceAction(MotoFMPlayerService.ACTION_STOP))
        .build()

    /**
     * The request code is the action string's hash, so each of the four buttons keeps its own
     * PendingIntent, which FLAG_UPDATE_CURRENT then updates in place.
     */
    private fun serviceAction(action: String): PendingIntent = PendingIntent.getService(
        context, action.hashCode(), Intent(action).setClass(context, MotoFMPlayerService::class.java), FLAGS
    )

    private companion object {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later unless mutability
        // is asked for; FLAG_UPDATE_CURRENT keeps a matching PendingIntent and replaces its
        // extras.
        const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
