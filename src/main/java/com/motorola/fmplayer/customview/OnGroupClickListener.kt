/*
 * Callback receiving the adapter position of a clicked group row.
 */
package com.motorola.fmplayer.customview

interface OnGroupClickListener {
    fun onGroupClick(flatPosition: Int)
}
