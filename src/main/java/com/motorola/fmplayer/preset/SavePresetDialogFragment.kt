/*
 * Shows a dialog that asks for a name and saves the current preset's stations as a new preset
 * under that name. onCreateDialog prefills the field with a name built from the interactor's last
 * id. A text watcher keeps Save disabled while the field is blank. Pressing Save starts a named
 * background thread that runs savePreset, which stores and loads the preset and then posts a toast
 * back to the UI thread.
 */
package com.motorola.fmplayer.preset

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.WorkerThread
import androidx.fragment.app.DialogFragment
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.showSoftInput
import kotlin.concurrent.thread
import org.koin.android.ext.android.inject

class SavePresetDialogFragment : DialogFragment() {

    private val presetInteractor: PresetInteractor by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached activity there is nothing to inflate against, so the base
        // DialogFragment dialog is returned instead.
        return activity?.let {
            createDialog(it, getSuggestedName(it, presetInteractor))
        } ?: super.onCreateDialog(savedInstanceState)
    }

    private fun createDialog(activity: Activity, suggestedName: String): AlertDialog {
        val context = activity as Context
        @SuppressLint("InflateParams")
        val dialogView = View.inflate(context, R.layout.dialog_save_preset, null)
        val presEditText = dialogView.findViewById<EditText>(R.id.et_dialog_preset_name)
        presEditText.setText(suggestedName)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setTitle(R.string.preset_save_favorites)
            .setPositiveButton(
                R.string.save_label
            ) { _, _ ->
                thread(name = THREAD_NAME) {
                    savePreset(
                        activity,
                        presEditText.text.toString()
                    )
                }
            }
            .setNegativeButton(R.string.cancel_label) { dialog, _ -> dialog.dismiss() }
            .create()
        // The soft keyboard is requested only once the dialog is showing, when the EditText is on
        // screen.
        dialog.setOnShowListener {
            presEditText.showSoftInput()
        }
        // The watcher is attached after setText, so the prefilled name does not trigger it and
        // Save starts enabled.
        attachTextWatcher(presEditText, dialog)
        return dialog
    }

    private fun getSuggestedName(activity: Activity, interactor: PresetInteractor): String {
        // The id from getLastId is passed as the second format argument, after the default-name
        // string.
        val id = interactor.getLastId()
        return activity.getString(
            R.string.preset_suggested_name_format,
            activity.getString(R.string.preset_default_name), id
        )
    }

    private fun attachTextWatcher(editText: EditText, dialog: AlertDialog) {
        editText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    // Whitespace-only text counts as blank, so typing "   " disables Save, and a
                    // null Editable disables it too.
                    button.isEnabled = s != null && s.isNotBlank()
                }
            }
        )
    }

    @WorkerThread
    fun savePreset(activity: Activity, suggestedName: String) {
        // The new preset copies the station list of the preset currently in use, under the name
        // returned by getValidName.
        val stations = presetInteractor.getCurrentPreset().stations
        val name: String = presetInteractor.getValidName(suggestedName)
        val preset = Preset(
            id = null,
            name = name,
            createdAt = System.currentTimeMillis(),
            stations = stations
        )
        try {
            // The result of savePreset goes straight to loadPreset, so the new preset becomes the
            // current one.
            presetInteractor.loadPreset(presetInteractor.savePreset(preset))
            // Toasts must be shown from the UI thread, because this method runs on the worker
            // thread.
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.preset_saved, name),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught, and on that path no toast is shown.
            Log.e(TAG, "Save preset failed: db error $e")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): SavePresetDialogFragment {
            return SavePresetDialogFragment()
        }

        private val TAG = Logger.getTag()
        private const val THREAD_NAME = "Save Preset"
    }
}
