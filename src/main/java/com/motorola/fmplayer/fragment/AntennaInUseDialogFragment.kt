/*
 * Shows an alert dialog whose title and message come from the arguments that newInstance stores,
 * and hands the back key to the hosting activity. onAttach keeps the activity as the listener, but
 * only if it implements OnKeyPressListener. The dialog's key handler then asks that listener to
 * dismiss. showAllowingStateLoss adds the fragment even after the host state has been saved.
 */
package com.motorola.fmplayer.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class AntennaInUseDialogFragment() : DialogFragment() {
    private var listener: OnKeyPressListener? = null

    // Implemented by the hosting activity to dismiss the dialog on a back key press.
    interface OnKeyPressListener {
        fun dismissAntennaInUseDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = getActivity()
        // The safe cast yields null when the activity lacks the interface.
        listener = activity as? OnKeyPressListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arg = arguments
        val message = arg?.getString(DIALOG_MESSAGE)
        val title = arg?.getString(DIALOG_TITLE)

        // Create an AlertDialog
        val dialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setTitle(title)
            .setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener?.dismissAntennaInUseDialog()
                    // Returning true consumes back even when listener is null, so the dialog then
                    // stays open.
                    true
                } else {
                    false
                }
            }
            .create()

        // Touches outside the dialog never cancel it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        // Permits committing after onSaveInstanceState, at the cost that this add may not be
        // restored with the host state.
        ft.commitAllowingStateLoss()
    }

    companion object {
        private const val DIALOG_MESSAGE = "dialog_message"
        private const val DIALOG_TITLE = "dialog_name"

        fun newInstance(message: String, dialogTitle: String): AntennaInUseDialogFragment {
            // The initial capacity matches the two string entries put below.
            val bundle = Bundle(2)
            bundle.putString(DIALOG_MESSAGE, message)
            bundle.putString(DIALOG_TITLE, dialogTitle)

            val antennaInUseDialogFragment = AntennaInUseDialogFragment()
            antennaInUseDialogFragment.arguments = bundle
            return antennaInUseDialogFragment
        }
    }
}
