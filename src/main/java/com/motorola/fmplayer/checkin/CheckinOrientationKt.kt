/*
 * Converts an Android configuration orientation and window focus into a CheckinOrientation.
 * Without focus, or for any value besides portrait or landscape (such as undefined), the result is
 * NONE.
 */
@file:JvmName("CheckinOrientationKt")

package com.motorola.fmplayer.checkin

import android.content.res.Configuration

fun getCheckinOrientation(
    orientation: Int,
    hasFocus: Boolean
): CheckinOrientation {
    if (hasFocus) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> return CheckinOrientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> return CheckinOrientation.LANDSCAPE
        }
    }
    return CheckinOrientation.NONE
}
