package com.motorola.fmplayer

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.motorola.fmplayer.utils.FMUtils

/**
 * What's new, shown once: the light and dark themes. "Show me" returns RESULT_OK, and the main
 * screen then opens its drawer with Settings highlighted. Once shown, the power-on count that
 * brings it up is switched off (-1).
 */
class FMMultiSkinWhatsNewActivity : FMBaseActivity() {

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FMUtils.setMultiSkinStartupCount(this, -1)
        dialog = AlertDialog.Builder(this, if (CurrentTheme.isLightTheme) LIGHT_DIALOG else DARK_DIALOG)
            .setTitle(R.string.multi_skin_whats_new_title)
            .setMessage(R.string.multi_skin_whats_new_text)
            .setPositiveButton(R.string.whats_new_show_me) { _, _ -> setResult(RESULT_OK) }
            .setNegativeButton(R.string.cancel_label, null)
            .setOnDismissListener { if (!isChangingConfigurations) finish() }
            .show()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }
}
