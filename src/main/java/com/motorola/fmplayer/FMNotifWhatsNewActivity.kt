package com.motorola.fmplayer

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.motorola.fmplayer.utils.ThemeResources

/**
 * What's new, shown once after the first favourite: the seek buttons can go through the
 * favourites instead of every station (a setting).
 */
class FMNotifWhatsNewActivity : FMBaseActivity() {

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialog = AlertDialog.Builder(this, if (CurrentTheme.isLightTheme) LIGHT_DIALOG else DARK_DIALOG)
            .setIcon(ThemeResources.getSeekModeIconResource(true))
            .setTitle(R.string.seek_mode_whats_new_title)
            .setMessage(R.string.seek_mode_whats_new_text)
            .setPositiveButton(R.string.whats_new_ok, null)
            .setOnDismissListener { if (!isChangingConfigurations) finish() }
            .show()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }
}
