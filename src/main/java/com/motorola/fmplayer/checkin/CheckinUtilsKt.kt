/*
 * Joins list elements' toString values with a separator, a colon by default; for example [1, "a",
 * 2] becomes "1:a:2".
 */
@file:JvmName("CheckinUtilsKt")

package com.motorola.fmplayer.checkin

const val LIST_SEPARATOR = ":"

fun List<Any>.toCompressedString(separator: String = LIST_SEPARATOR) =
    StringBuilder().apply {
        // The list must not be empty, because element 0 is read without a size check.
        append(this@toCompressedString[0].toString())
        for (i in 1 until size) {
            append(separator)
            append(this@toCompressedString[i].toString())
        }
    }.toString()
