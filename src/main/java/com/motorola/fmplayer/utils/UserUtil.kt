/*
 * Reports whether the app runs as the system user by asking UserManager, and logs the answer when
 * debug logging is enabled.
 */
package com.motorola.fmplayer.utils

import android.content.Context
import android.os.UserManager
import android.util.Log

object UserUtil {
    private val TAG = Logger.getTag()

    fun isCurrentUserPrimary(context: Context): Boolean {
        val result = context.getSystemService(UserManager::class.java).isSystemUser
        if (Logger.DEBUG) {
            Log.d(TAG, "isCurrentUserPrimary() returns $result")
        }
        return result
    }
}
