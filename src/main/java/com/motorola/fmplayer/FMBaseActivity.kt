/*
 * Keeps each screen's theme in step with the system night mode while the activity is started, and
 * rebuilds the screen when the theme changes. onStart registers with CurrentTheme, pushes the
 * current night flag and reports the orientation to CheckinMethods; onStop unregisters. Between
 * those two calls, configuration changes push the night flag again. When CurrentTheme reports a
 * system theme change, the activity launches ChangeThemeActivity through a TaskStackBuilder and
 * then finishes itself.
 */
package com.motorola.fmplayer

import android.app.TaskStackBuilder
import android.content.Intent
import android.content.res.Configuration
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.checkin.getCheckinOrientation
import com.motorola.fmplayer.utils.Logger.DEBUG
import com.motorola.fmplayer.utils.Logger

abstract class FMBaseActivity : AppCompatActivity(), CurrentTheme.OnThemeChangeListener {

    /**
     * True only between onStart and onStop, so night-mode changes are not pushed while the
     * listener is unregistered.
     */
    private var isStarted = false

    override fun onStart() {
        super.onStart()
        if (DEBUG) {
            Log.d(TAG, "onStart called")
        }
        isStarted = true
        CurrentTheme.registerOnThemeChangeListener(this)
        setUiMode(resources.configuration.uiMode)
        CheckinMethods.orientationChanged(
            getCheckinOrientation(resources.configuration.orientation, true)
        )
    }

    private fun setUiMode(uiMode: Int) {
        // Infix and binds tighter than ==, so only the night bits are compared: uiMode 0x21
        // (normal type 0x01 plus night-yes 0x20) masked with 0x30 gives 0x20, which is night.
        val isNightTheme = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        CurrentTheme.setUiMode(this, isNightTheme)
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        CurrentTheme.unregisterOnThemeChangeListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DEBUG) {
            Log.d(TAG, "onConfigurationChanged: $newConfig")
        }
        if (isStarted) {
            setUiMode(newConfig.uiMode)
        }
    }

    override fun onSystemThemeChanged() {
        if (DEBUG) {
            Log.d(TAG, "onSystemThemeChanged")
        }
        TaskStackBuilder.create(this)
            .addNextIntent(Intent(this, ChangeThemeActivity::class.java))
            .startActivities()
        // Finishing removes this instance, which still shows the old theme, after its replacement
        // has been launched.
        finish()
    }

    override fun onThemeChanged(isLightTheme: Boolean, isFavoriteIconStar: Boolean) {
        // do nothing
    }

    companion object {
        private val TAG = Logger.getTag()
    }

}
