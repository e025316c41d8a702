package com.motorola.fmplayer.utils

import android.content.Context
import android.widget.Toast

/**
 * Shows the text as a toast as soon as it is created; duration is Toast.LENGTH_SHORT (0) or
 * Toast.LENGTH_LONG.
 */
class CustomToast(context: Context, text: String, duration: Int) {
    init {
        Toast.makeText(context, text, duration).show()
    }
}
