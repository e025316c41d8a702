/*
 * Shows a non-cancelable alert for a failed assistant action, with Done and Try again buttons. The
 * Factory's create turns an AssistantActionError into a title and message and stores them in the
 * fragment's arguments. onCreateDialog reads them back from there, so the text survives when the
 * fragment is re-created. Dismissal is reported to the host activity through
 * OnDialogDismissDelegate if the host implements it. Try again opens the system voice command
 * screen.
 */
package com.motorola.fmplayer.assistantactions

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.motorola.fmplayer.R

class AssistantActionErrorDialog : DialogFragment() {

    private var delegate: OnDialogDismissDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // With the as? cast, a host that does not implement the delegate leaves this null, and the
        // dismiss callbacks are then skipped.
        delegate = context as? OnDialogDismissDelegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = arguments?.getString(EXTRA_MESSAGE)
        val title = arguments?.getString(EXTRA_TITLE)
        isCancelable = false // the fragment sets its dialog's cancelable flag, over the builder's

        return AlertDialog.Builder(context)
            .setMessage(message)
            .setTitle(title)
            .setCancelable(false)
            .setOnDismissListener {
                delegate?.onErrorDialogDismissed()
            }
            .setPositiveButton(R.string.g_action_error_done) { _, _ ->
                delegate?.onErrorDialogDismissed()
            }
            .setNegativeButton(R.string.g_action_error_try_again) { _, _ ->
                invokeAssistant()
            }
            .create()
            .also {
                // Stops a tap outside the dialog from closing it, in line with the non-cancelable
                // flags above.
                it.setCanceledOnTouchOutside(false)
            }
    }

    private fun invokeAssistant() {
        // Opens the system voice command activity so the user can speak the request again.
        startActivity(Intent(Intent.ACTION_VOICE_COMMAND))
    }

    /**
     * Commits even after the host has saved its state, so the dialog can still show late, but it
     * may be lost if that state is later restored.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().run {
            add(this@AssistantActionErrorDialog, tag)
            commitAllowingStateLoss()
        }
    }

    companion object Factory {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"

        fun create(context: Context, error: AssistantActionError): AssistantActionErrorDialog {
            val dialog = AssistantActionErrorDialog()
            val args = Bundle()

            // Only NoFrequencyMatchForName and FrequencyOutOfBounds get text. Every other error
            // leaves the bundle empty, so onCreateDialog reads null for both strings and the
            // dialog has no title or message.
            when (error) {
                AssistantActionError.NoFrequencyMatchForName -> {
                    args.run {
                        putString(
                            EXTRA_TITLE,
                            context.getString(R.string.g_action_error_title_no_match)
                        )
                        putString(
                            EXTRA_MESSAGE,
                            context.getString(R.string.g_action_error_msg_no_match)
                        )
                    }
                }
                AssistantActionError.FrequencyOutOfBounds -> {
                    args.run {
                        putString(
                            EXTRA_TITLE,
                            context.getString(R.string.g_action_error_title_out_of_range)
                        )
                        putString(
                            EXTRA_MESSAGE,
                            context.getString(R.string.g_action_error_msg_out_of_range)
                        )
                    }
                }
                else -> {
                }
            }

            dialog.arguments = args

            return dialog
        }
    }
}
