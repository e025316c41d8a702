/*
 * Base for checkin models that serialize themselves into compact strings.
 */
package com.motorola.fmplayer.checkin.model

abstract class CheckinModel {
    companion object {
        const val LIST_SEPARATOR_INTERNAL = ":"
    }

    abstract fun toCompressedFormat(): String
}
