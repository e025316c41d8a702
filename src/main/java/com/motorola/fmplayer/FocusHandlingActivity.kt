package com.motorola.fmplayer

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.fmplayer.permission.PermissionHelper

/**
 * A screen that hears its window gain and lose focus, and asks for the runtime permissions that
 * starting the radio and recording need: a call back comes at once when they are held, or once the
 * user has granted them.
 */
abstract class FocusHandlingActivity : FMBaseActivity() {

    private var requesting = false

    protected abstract fun handleGainFocus()

    protected abstract fun handleLostFocus()

    protected abstract fun startPermissionsAlreadyGranted()

    protected abstract fun recordPermissionsAlreadyGranted()

    protected abstract fun storagePermissionsAlreadyGranted()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) handleGainFocus() else handleLostFocus()
    }

    protected fun askForStartPermissions() {
        if (!request(this, PermissionHelper.START_PERMISSIONS, REQUEST_START)) startPermissionsAlreadyGranted()
    }

    /** Recording into the shared folders (before Android 10) also needs the storage permission. */
    protected fun askForRecordPermissions(activity: Activity) {
        if (!request(activity, RECORD_PERMISSIONS, REQUEST_RECORD)) recordPermissionsAlreadyGranted()
    }

    /** Asks for the missing ones, once at a time; false when all are held. */
    private fun request(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return false
        if (!requesting) {
            requesting = true
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        requesting = false
        val granted = permissions.indices.filter { grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED }
            .map { permissions[it] }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE in granted) storagePermissionsAlreadyGranted()
        if (granted.isEmpty() || granted.size < permissions.size) return
        when (requestCode) {
            REQUEST_START -> startPermissionsAlreadyGranted()
            REQUEST_RECORD -> recordPermissionsAlreadyGranted()
        }
    }

    companion object {
        private const val REQUEST_START = 1
        private const val REQUEST_RECORD = 2
        private val RECORD_PERMISSIONS =
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
