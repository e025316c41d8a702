package com.motorola.fmplayer.fragment

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/*
 * Dialog fragment that can be shown even after the host state has been saved.
 */
open class FMDialogFragment : DialogFragment() {
    /**
     * Unlike show(), this does not throw if the host has already saved its state.
     */
    fun showAllowingStateLoss(fragManager: FragmentManager, tag: String) {
        val ft = fragManager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }
}
