/*
 * Shows a non-cancelable dialog after a recording ends so the user can rename the file. create
 * puts the file URI into the fragment arguments. onCreate then resolves the parent volume URI and
 * the current name, without ".aac", through the injected FileSystemHelper. The Done button either
 * dismisses the dialog, when the name is unchanged or empty, or checks for a name clash before
 * renaming on a background thread. showAllowingStateLoss lets callers add the dialog even after
 * the activity has saved its state.
 */
package com.motorola.fmplayer.recording

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.motorola.fmplayer.R
import com.motorola.fmplayer.utils.CustomToast
import com.motorola.fmplayer.utils.FileNameTextWatcher
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.showSoftInput
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic
import org.koin.android.ext.android.inject

class RecordingFinishedDialog : DialogFragment() {

    companion object {
        private val TAG = Logger.getTag()
        private const val KEY_FILEPATH = "filepath"

        @JvmStatic
        fun create(filepath: Uri): RecordingFinishedDialog {
            val dialog = RecordingFinishedDialog()
            val args = Bundle()
            args.putParcelable(KEY_FILEPATH, filepath)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Null when the arguments lack a URI; onCreateDialog then falls back to an empty base dialog.
     */
    private var fileUri: Uri? = null
    private var parentUri: Uri? = null
    private var filename: String? = null
    private val fileSystemHelper by inject<FileSystemHelper>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getParcelable<Uri>(KEY_FILEPATH)?.let { uri ->
            context?.let { ctx ->
                parentUri = fileSystemHelper.getParent(ctx, uri)
                // Every ".aac" is removed from the name, not just a trailing one. For example,
                // "FM_01.aac" becomes "FM_01", which is what the edit field shows.
                filename = fileSystemHelper.getFilenameFromUri(ctx, uri).replace(".aac", "")
            }
        }
        fileUri = arguments?.getParcelable(KEY_FILEPATH)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A real dialog is built only when both a URI and an attached activity exist; otherwise
        // the default from DialogFragment is returned.
        return if (fileUri != null) {
            activity?.let {
                createDialog(it)
            } ?: super.onCreateDialog(savedInstanceState)
        } else {
            if (Logger.DEBUG) {
                Log.w(TAG, "onCreateDialog: File uri is null")
            }
            super.onCreateDialog(savedInstanceState)
        }
    }

    @SuppressLint("InflateParams")
    private fun createDialog(activity: FragmentActivity): AlertDialog {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_recording, null)

        val builder =  AlertDialog.Builder(activity)

        val text: EditText = dialogView.findViewById(R.id.dialog_rec_name)
        text.setText(filename)

        builder.setView(dialogView)
            .setTitle(R.string.recording_label)
            .setPositiveButton(R.string.label_done, null)
            .setCancelable(false)

        val alertDialog = builder.create()

        setupDialog(alertDialog, dialogView)

        return alertDialog
    }


    private fun setupDialog(dialog: AlertDialog, dialogView: View) {
        val text: EditText? = dialogView.findViewById(R.id.dialog_rec_name)
        text?.addTextChangedListener(FileNameTextWatcher(dialog))
        dialog.setOnShowListener {
            text?.let {
                it.showSoftInput()
            }
            // Wired after show, as a builder's button always dismisses: a name clash keeps it open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { onPositiveClick(text?.text) }
        }
        // Together with setCancelable(false), this leaves the Done button as the only way to close
        // the dialog.
        dialog.setCanceledOnTouchOutside(false)
    }

    internal fun onPositiveClick(name: CharSequence?) {
        Logger.d(TAG, "onPositiveClick() called with name = [$name]")
        // An unchanged name, such as "FM_01" edited back to "FM_01", or an empty field just closes
        // the dialog without touching the file.
        if (name == null || name.isEmpty() || name.toString() == filename) {
            dismiss()
        } else {
            val newName = "$name.aac"
            // A name beginning with a dot, such as ".x" becoming ".x.aac", does nothing here and
            // the dialog stays open.
            if (newName.substring(0, 1) != ".") {
                rename(newName)
            }
        }
    }

    private fun rename(newName: String) {
        Logger.d(TAG, "rename() called with newName = [$newName]")

        val activity: Context? = context

        if (activity == null) {
            if (Logger.DEBUG) {
                Log.w(TAG, "rename: Activity is null")
            }
            return
        }

        // Local copies let the null checks smart-cast the mutable fields.
        val fileUri: Uri? = fileUri
        val parentUri: Uri? = parentUri
        if (fileUri != null && parentUri != null) {
            // The clash check runs on the calling thread. Only the rename itself runs on a new
            // thread after the dialog is dismissed, and its returned Uri is ignored.
            if (!fileSystemHelper.findInPath(activity, parentUri, newName)) {
                dialog?.dismiss()

                thread {
                    fileSystemHelper.rename(activity, fileUri, newName)
                }
            } else {
                // The dialog is left open so the user can choose another name.
                CustomToast(activity, getString(R.string.file_already_exists), Toast.LENGTH_SHORT)
            }
        } else {
            if (Logger.DEBUG) {
                Log.w(TAG, "rename: Parent or file uri are null")
            }
        }

    }

    /**
     * Show this dialog using a FragmentTransaction which doesn't
     * throw IllegalStateException as a result of committing transactions
     * after {@link FragmentActivity#onSaveInstanceState()}
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        // Because the transaction commits with state loss allowed, this dialog may be lost if the
        // activity state is restored.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

}
