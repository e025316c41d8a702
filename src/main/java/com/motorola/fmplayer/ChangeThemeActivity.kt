/*
 * Acts as a pass-through launcher that opens one of four screens in a light or dark variant, after
 * the user has accepted a warning dialog once. Each onResume calls showCtaDialog, which reads a
 * stored int flag. If the flag is 1, or the region system property matches "row" (which also
 * stores 1), startActivity launches the target and finishes. Otherwise a dialog that cannot be
 * cancelled waits for a button: positive launches the target and stores the flag if the checkbox
 * is on, and negative finishes. The target comes from the CHANGE_ACTIVITY int extra, and the
 * variant comes from CurrentTheme.isLightTheme.
 */
package com.motorola.fmplayer

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.CompoundButton
import com.motorola.fmplayer.recording.FMRecordingsActivityDark
import com.motorola.fmplayer.recording.FMRecordingsActivityDefault
import com.motorola.fmplayer.utils.FMUtils
import com.motorola.fmplayer.utils.Logger
import zui.app.MessageDialog

/**
 * Use this activity to start MainActivity ,RecordingsActivity, SettingsActivity , SleepTimerActivity
 *  with distinct themes depending on different theme .
 */
class ChangeThemeActivity : Activity() {

    /**
     * Key read through getSystemProperty; its value is compared with RO_CONFIG_ZUI_REGION_ROW
     * ignoring case.
     */
    private val RO_CONFIG_ZUI_REGION = "ro.config.zui.region"
    private val RO_CONFIG_ZUI_REGION_ROW = "row"
    /**
     * Kept across resumes so showCtaDialog can see a dialog that is still showing and not build a
     * second one; both button handlers dereference it.
     */
    private var mCtaWarnDialog: MessageDialog? = null
    private var isCTAStart = false
    /**
     * Mirrors the dialog checkbox and decides whether accepting stores the flag.
     */
    private var mIsCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_theme_activity)
    }

    /**
     * Runs on every resume, not once in onCreate. Each path either launches the target and
     * finishes, or leaves the dialog up until one of its buttons is pressed; a dialog still up
     * from before the pause is kept, not built again.
     */
    override fun onResume() {
        super.onResume()
        showCtaDialog();
    }

    private fun showCtaDialog() {
        // Nothing stored yet reads as 0, which leads to the dialog; 1 means the dialog is skipped.
        var cta = FMUtils.getInt(this, "CTA_DIALOG_KEY", 0)
        // 1 means user start, we should to start application
        if (cta != 1 && isRegionRow()) {
            // Storing 1 here means later launches stop at the first check and never read the
            // region property again.
            FMUtils.setInt(this, "CTA_DIALOG_KEY", 1)
            cta = 1
        }
        if (cta == 1) {
            startActivity()
        } else if (mCtaWarnDialog?.isShowing != true) {
            showCtaDialogNewVersion(true)
        }
    }

    private fun showCtaDialogNewVersion(showCTA: Boolean) {
        // One listener serves both buttons and branches on which.
        val listener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                isCTAStart = true
                if (mIsCheck) {
                    // With the checkbox cleared nothing is stored, so the dialog returns on the
                    // next launch.
                    FMUtils.setInt(this, "CTA_DIALOG_KEY", 1)
                }
                startActivity()
                if (mCtaWarnDialog!!.isShowing) {
                    mCtaWarnDialog!!.dismiss()
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (mCtaWarnDialog!!.isShowing) {
                    mCtaWarnDialog!!.dismiss()
                }
                // Declining launches nothing and stores nothing.
                finish()
            }
        }
        val listenerSwitch: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            mIsCheck = isChecked!!
        }
        // Each new dialog starts with the checkbox on, so remembering the choice is the default.
        mIsCheck = true
        mCtaWarnDialog = MessageDialog.Builder(this).setTitle(R.string.cta_dialog_title)
            .setMessageDialogType(MessageDialog.TYPE_WARNING)
            .setCheckMessage(R.string.cta_dialog_checkbox_info, mIsCheck)
            .setPairedItems(
                arrayOf(
                    getString(
                        R.string.cta_dialog_storage
                    ),
                    getString(R.string.cta_dialog_record)
                ), arrayOf(
                    getString(R.string.cta_dialog_storage_context),
                    getString(R.string.cta_dialog_record_context)
                ), MessageDialog.ITEM_HIGHLIGHT_TITLE
            )
            .setPositiveButton(R.string.cta_dialog_positive_btn, listener)
            .setNegativeButton(R.string.cta_dialog_negatice_btn, listener)
            .setOnCheckedChangeListener(listenerSwitch)
            .setCancelable(false).create()
        if (!mCtaWarnDialog!!.isShowing) {
            mCtaWarnDialog!!.show()
        }
    }

    private fun startActivity() {
        // A missing extra falls back to MAIN_ACTIVITY. For example, 2 opens settings and forwards
        // the caller's extras, so the settings screen gets the same bundle.
        val activityCode = intent.getIntExtra(CHANGE_ACTIVITY, MAIN_ACTIVITY)
        if (activityCode == MAIN_ACTIVITY) {
            startActivity(FMMainActivityDefault::class.java, FMMainActivityDark::class.java)
        } else if (activityCode === RECORDINGS_ACTIVITY) {
            startActivity(FMRecordingsActivityDefault::class.java, FMRecordingsActivityDark::class.java)
        } else if (activityCode === SETTINGS_ACTIVITY) {
            startActivity(FMSettingsActivityDefault::class.java, FMSettingsActivityDark::class.java, intent.extras)
        } else if (activityCode === SLEEP_TIMER_ACTIVITY) {
            startActivity(FMSleepTimerActivityDefault::class.java, FMSleepTimerActivityDark::class.java)
        } else {
            // An unknown code launches nothing but still reaches finish below.
            if (Logger.DEBUG) Log.d(TAG, "onResume: unknown activity code: $activityCode")
        }
        // Finishing on every branch keeps this launcher off the back stack once the target has
        // started.
        finish()
    }

    private fun startActivity(defaultClass: Class<*>, darkClass: Class<*>, extras: Bundle? = null) {
        if (Logger.DEBUG) Log.d(TAG, "onResume: darkClass: $darkClass")
        // Null extras become an empty Bundle, so putExtras always receives a bundle.
        val bundle = extras ?: Bundle()
        if (CurrentTheme.isLightTheme) {
            startActivity(Intent(this, defaultClass).putExtras(bundle))
        } else {
            startActivity(Intent(this, darkClass).putExtras(bundle))
        }
    }

    fun isRegionRow(): Boolean {
        val region = getSystemProperty(RO_CONFIG_ZUI_REGION)
        Log.d("isRegionRow", "isRegionRow: region is $region")
        // A null or empty value gives false; "ROW" and "row" both give true.
        return !TextUtils.isEmpty(region) && RO_CONFIG_ZUI_REGION_ROW.equals(
            region,
            ignoreCase = true
        )
    }

    fun getSystemProperty(key: String?): String? {
        return try {
            // android.os.SystemProperties is looked up by reflection and its static get(String) is
            // invoked with the key.
            val spClz: Class<*>? = Class.forName("android.os.SystemProperties")
            spClz?.getMethod("get", String::class.java)?.invoke(spClz, key) as String
        } catch (e: Exception) {
            if (Logger.DEBUG) Log.d("getSystemProperty", "getSystemProperty Exception")
            // Any reflection failure returns null, which isRegionRow treats as a non-matching
            // region.
            null
        }
    }

    companion object {
        private val TAG = Logger.getTag()
        @JvmField
        var CHANGE_ACTIVITY = "com.motorola.fmplayer.CHANGE_ACTIVITY"

        /**
         * Codes 0 to 3 are the values read from the CHANGE_ACTIVITY extra in startActivity.
         */
        @JvmField
        val MAIN_ACTIVITY = 0

        @JvmField
        var RECORDINGS_ACTIVITY = 1

        @JvmField
        var SETTINGS_ACTIVITY = 2

        @JvmField
        var SLEEP_TIMER_ACTIVITY = 3
    }
}
