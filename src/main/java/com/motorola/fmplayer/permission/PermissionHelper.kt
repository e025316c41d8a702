package com.motorola.fmplayer.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {

    /**
     * What starting the radio needs at run time: the tuner's audio is read through AudioRecord,
     * and calls are watched through the phone state.
     */
    @JvmField
    val START_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)

    @JvmStatic
    fun needStartPermission(context: Context): Boolean = START_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
}
