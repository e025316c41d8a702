/*
 * Shows the bundled license.html page in a WebView inside an alert dialog with one OK button,
 * which needs no listener.
 */
package com.motorola.fmplayer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LicenseFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val containerView = View.inflate(context, R.layout.fragment_open_source, null)
        (containerView as? WebView)?.loadUrl("file:///android_asset/license.html")

        // activity!! throws if the fragment is not attached when the dialog is built.
        return AlertDialog.Builder(activity!!, R.style.DialogPreferenceStyle).apply {
            setView(containerView)
            setPositiveButton(android.R.string.ok, null)
        }.create()
    }

    /**
     * Adding with commitAllowingStateLoss works even after the host saved its state, but the add
     * may then be lost on restore.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }
}
