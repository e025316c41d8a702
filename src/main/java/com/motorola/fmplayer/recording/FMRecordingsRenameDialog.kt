/*
 * Shows a rename dialog for one recording and reports the chosen name back to the host activity.
 * newInstance stores the current name and list position in the fragment arguments, onCreate reads
 * them back, and onAttach binds the activity as the listener. onCreateDialog then builds an
 * AlertDialog with a prefilled text field. The Done handler is attached only once the dialog is
 * shown, and it passes the name and the unchanged position to onRenameAccepted.
 */
package com.motorola.fmplayer.recording

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.FMDialogFragment
import com.motorola.fmplayer.utils.FileNameTextWatcher
import com.motorola.fmplayer.utils.showSoftInput

import java.util.Locale

class FMRecordingsRenameDialog : FMDialogFragment() {

    /**
     * The position is handed back untouched, so the host can match the new name to the list entry
     * it came from.
     */
    interface FmRecordingsRenameListener {
        fun onRenameAccepted(dialog: FMRecordingsRenameDialog?, name: String, position: Int)
    }

    private var name: String? = null
    private var position = 0

    private lateinit var listener: FmRecordingsRenameListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, name stays null and position stays 0.
        arguments?.run {
            name = getString(KEY_NAME, "")
            position = getInt(KEY_POSITION)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to an activity that lacks the interface fails at once, so the lateinit
        // listener is always set before any click can reach it.
        listener = activity as? FmRecordingsRenameListener
            ?: throw ClassCastException("Activity must implement FMRecordingsRenameListener interface")
    }

    @Suppress("DEPRECATION")
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.run {
            val view = View.inflate(this, R.layout.dialog_recording, null)
            val editText: EditText? = view.findViewById(com.syteza.fmplayer.R.id.dialog_rec_name)

            // If there is no context or the layout lacks the text field, the plain dialog from
            // super is returned, with no rename controls.
            if (editText != null) {
                // The positive button gets a null listener here because AlertDialog buttons
                // dismiss the dialog on click. Its real handler is set after show, so the dialog
                // stays open and the listener decides when to close it.
                val dialog = AlertDialog.Builder(this)
                    .setView(view)
                    .setTitle(R.string.recording_label)
                    .setPositiveButton(R.string.label_done, null)
                    .setNegativeButton(getString(android.R.string.cancel).uppercase(Locale.getDefault())) { dialog, _ -> dialog.dismiss() }
                    .create()

                editText.setText(name)
                editText.addTextChangedListener(FileNameTextWatcher(dialog))

                // The keyboard is hidden through the field's window token, which still exists
                // while the dialog is being dismissed.
                dialog.setOnDismissListener {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(editText.windowToken, 0)
                }

                dialog.setOnShowListener {
                    editText.showSoftInput()
                    // getButton returns a button only after the dialog has been created and shown,
                    // which is why this runs in the show listener.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.run {
                        setOnClickListener {
                            val inputName = editText.text
                            // An empty field falls back to the hint text, so the listener always
                            // receives some name.
                            val nameString = if (inputName.isNullOrEmpty()) {
                                editText.hint.toString()
                            } else {
                                editText.text.toString()
                            }
                            listener.onRenameAccepted(this@FMRecordingsRenameDialog, nameString, position)
                        }
                    }
                }

                return dialog
            }
        }

        return super.onCreateDialog(savedInstanceState)
    }

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_POSITION = "position"

        /**
         * Keeping name and position in arguments lets them survive fragment recreation, unlike
         * constructor parameters.
         */
        @JvmStatic
        fun newInstance(name: String, position: Int) =
            FMRecordingsRenameDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_NAME, name)
                    putInt(KEY_POSITION, position)
                }
            }
    }
}
