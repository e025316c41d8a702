/*
 * Shows a dialog for renaming a radio station. newInstance packs the station and a starting name
 * into the arguments, onCreate reads them back, and onAttach takes the target fragment as the
 * listener. onCreateDialog then builds an AlertDialog whose Done button hands the typed text and
 * the station to that listener. Done is wired in the show listener instead of through
 * setPositiveButton, so clicking it does not dismiss the dialog by itself, and the listener gets
 * the dialog to close it.
 */
package com.motorola.fmplayer.fragment.handler

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.motorola.fmplayer.R
import com.motorola.fmplayer.fragment.FMDialogFragment
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.showSoftInput
import com.motorola.fmplayer.utils.frequencyFormat

class FMFavoritesRenameDialog : FMDialogFragment() {

    interface FmFavoritesRenameListener {
        fun onRenameAccepted(
            dialog: FMFavoritesRenameDialog,
            name: String,
            item: RadioStation?
        )
    }

    private var item: RadioStation? = null
    private var hint: String? = null
    /**
     * Set only in onAttach, which throws if no listener fits, so it is set before any button can
     * be clicked.
     */
    private lateinit var listener: FmFavoritesRenameListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            item = bundle.getParcelable(KEY_ITEM)
            // A missing hint becomes an empty string. Without arguments, both item and hint stay
            // null.
            hint = bundle.getString(KEY_HINT, "")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fragment = targetFragment
        // This also fails when no target fragment was set, since null is not the interface.
        if (fragment !is FmFavoritesRenameListener) {
            throw ClassCastException("Calling fragment must implement FMFavoritesRenameListener interface")
        } else {
            listener = fragment
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)

            @SuppressLint("InflateParams")
            val view =
                activity.layoutInflater.inflate(R.layout.dialog_edition_station_name, null)
            val inputField = view.findViewById<EditText>(R.id.fvi_station_name)
            if (inputField != null) {
                inputField.setText(hint)

                builder.setView(view)
                    .setTitle(context?.let { ctx -> item?.let { it.frequency.frequencyFormat(ctx) } } ?: "")
                    .setPositiveButton(R.string.label_done, null)
                    .setNegativeButton(
                        getString(android.R.string.cancel).uppercase(resources.configuration.locale)
                    ) { dialog, _ -> dialog.dismiss() }

                // Moves the cursor to the end of the preset name on focus, e.g. the hint "Rock"
                // puts the cursor at 4.
                inputField.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        inputField.setSelection(inputField.text.length)
                    }
                }

                val d = builder.create()
                d.setOnShowListener { dialogInterface: DialogInterface? ->
                    val dialog = dialogInterface as? AlertDialog
                    val positiveButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton?.setOnClickListener {
                        listener.onRenameAccepted(
                            this,
                            inputField.text.toString(),
                            item
                        )
                    }
                    // The keyboard is requested only once the dialog is showing, when the field
                    // can take input.
                    inputField.showSoftInput()
                }
                return d
            }
        }
        // This is reached with no activity or no input field, and then the dialog has neither the
        // hint nor a Done handler.
        return super.onCreateDialog(savedInstanceState)
    }

    companion object {
        private const val KEY_ITEM = "item"
        private const val KEY_HINT = "hint"

        @JvmStatic
        fun newInstance(item: RadioStation, hint: String): FMFavoritesRenameDialog {
            val fragment = FMFavoritesRenameDialog()
            val bundle = Bundle()
            bundle.putParcelable(KEY_ITEM, item)
            bundle.putString(KEY_HINT, hint)
            fragment.arguments = bundle
            return fragment
        }
    }
}
