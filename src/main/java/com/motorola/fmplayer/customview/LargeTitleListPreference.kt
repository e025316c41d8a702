/*
 * Lets a framework ListPreference show long titles on several lines: its dialog gets a custom
 * title inflated from a multiline layout and filled with the dialog title, and the bound row's
 * title view has single-line mode turned off.
 */
package com.motorola.fmplayer.customview

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.motorola.fmplayer.R

class LargeTitleListPreference @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.dialogPreferenceStyle, defStyleRes: Int = defStyleAttr
) : ListPreference(context, attrs, defStyleAttr, defStyleRes) {
    @SuppressLint("InflateParams")
    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // Inflated without a parent, hence the lint suppression; a root that is not a TextView is
        // still used as the title, just left unfilled.
        val titleView = LayoutInflater.from(context).inflate(R.layout.dialog_title_multiline, null, false)
        if (titleView is TextView) {
            titleView.text = dialogTitle
        }
        builder.setCustomTitle(titleView)
    }

    override fun onBindView(view: View?) {
        super.onBindView(view)
        val textView = view?.findViewById<TextView>(android.R.id.title)
        textView?.isSingleLine = false
    }
}
