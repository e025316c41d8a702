package com.motorola.fmplayer.utils

/** Global Id for Notifications */
object NotificationId {
    /**
     * Ids must stay distinct, because posting with an existing id replaces that notification.
     */
    const val SERVICE = 8520
    const val CHECKIN = 8521
    const val MIGRATION = 8522
}
