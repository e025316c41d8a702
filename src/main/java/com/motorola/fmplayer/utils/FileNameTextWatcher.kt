package com.motorola.fmplayer.utils

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog

/**
 * Enables the dialog's positive button only while the text is a valid file name: not blank, not
 * hidden (a leading "."), no character that a file system or the SD card's FAT refuses.
 */
class FileNameTextWatcher(private val dialog: AlertDialog) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The button exists only once the dialog is shown; before that there is nothing to set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = isValid(s?.toString())
    }

    private fun isValid(name: String?) = !name.isNullOrBlank() && !name.startsWith(".") &&
        name.none { it < ' ' || it in RESERVED_CHARS }

    private companion object {
        const val RESERVED_CHARS = "/\\:*?\"<>|"
    }
}
