package com.motorola.fmplayer.assistantactions

/**
 * Delegate the action when the dismiss button of the error dialog is clicked
 */
interface OnDialogDismissDelegate {
    /**
     * Run actions when the error dialog is dismissed
     */
    fun onErrorDialogDismissed()
}
