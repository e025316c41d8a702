/*
 * Builds an alert dialog from the title and message that newInstance stores in the fragment's
 * arguments. onCreateDialog reads them back from there, so a dialog recreated after a
 * configuration change shows the same text.
 */
package com.motorola.fmplayer.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** The drawer's About dialog: the app's name and version, and an OK button. */
class ShowAboutDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(DIALOG_TITLE))
            .setMessage(arguments?.getString(DIALOG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, where a plain show would throw; the dialog may then be lost if that saved state is
     * restored.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    companion object {
        private const val DIALOG_MESSAGE = "dialog_message"
        private const val DIALOG_TITLE = "dialog_title"

        @JvmStatic
        fun newInstance(message: String, title: String) = ShowAboutDialogFragment().apply {
            arguments = Bundle().apply {
                putString(DIALOG_MESSAGE, message)
                putString(DIALOG_TITLE, title)
            }
        }
    }
}
