/*
 * Adds a View extension that takes focus and then asks the input method to show the keyboard
 * implicitly, logging a debug warning when focus fails.
 */
@file:JvmName("ViewUtils")

package com.motorola.fmplayer.utils

import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.showSoftInput() {
    if (requestFocus()) {
        val inputManager = context.getSystemService(InputMethodManager::class.java)
        inputManager!!.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    } else {
        val tag = Logger.getTag()
        if (Logger.DEBUG) {
            Log.w(tag, "Couldn't obtain view focus to show soft input")
        }
    }
}
