package com.motorola.fmplayer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.motorola.fmplayer.fragment.FMAllStationsFragment

/**
 * Asks how the all-stations tab sorts its stations, with the current order ticked, and returns the
 * choice as the int extra OPTION (FMAllStationsFragment.SORT_BY_*). Backing out returns nothing.
 */
class FMOrderActivity : FMBaseActivity() {

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = getSharedPreferences(FMMainActivity.FM_PREFER_NAME, MODE_PRIVATE)
            .getInt(FMAllStationsFragment.SORT_PREFERENCE, FMAllStationsFragment.SORT_BY_FREQUENCY)
        val names = arrayOf(getString(R.string.sort_by_name), getString(R.string.sort_by_recent), getString(R.string.sort_by_frequency))
        dialog = AlertDialog.Builder(this, if (CurrentTheme.isLightTheme) LIGHT_DIALOG else DARK_DIALOG)
            .setTitle(R.string.sort_stations)
            .setSingleChoiceItems(names, OPTIONS.indexOf(current)) { chosen, which ->
                setResult(RESULT_OK, Intent().putExtra("OPTION", OPTIONS[which]))
                chosen.dismiss()
            }
            .setOnDismissListener { if (!isChangingConfigurations) finish() }
            .show()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        private val OPTIONS = intArrayOf(
            FMAllStationsFragment.SORT_BY_NAME, FMAllStationsFragment.SORT_BY_RECENT, FMAllStationsFragment.SORT_BY_FREQUENCY
        )
    }
}

/** The dialog screens over the main screen (sort order, what's new) take its light or dark look. */
internal val LIGHT_DIALOG = R.style.Theme_MaterialComponents_Light_Dialog_Alert
internal val DARK_DIALOG = R.style.Theme_MaterialComponents_Dialog_Alert
