@file:JvmName("RDSUtils")

package com.motorola.fmplayer.stations.rds

/**
 * Checks if all characters are printable ASCII
 */
private fun CharSequence.isPrintableAsciiOnly(): Boolean {
    return all { it.isPrintableAscii() }
}

/**
 * Check if a string is readable
 */
fun String.isReadable(): Boolean {
    // Empty or whitespace-only text is never readable.
    return !isBlank() && isPrintableAsciiOnly()
}

/**
 * Checks if a character is readable
 */
private fun Char.isPrintableAscii(): Boolean {
    // Space through tilde, plus carriage return and line feed, count as readable.
    return this in ' '..'~' || this == '\r' || this == '\n'
}
