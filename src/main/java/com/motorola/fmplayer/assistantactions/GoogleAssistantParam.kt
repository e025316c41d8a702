/*
 * Null, blank, or a literal pair of double quotes all count as missing.
 */
package com.motorola.fmplayer.assistantactions

private val EMPTY_STRING = "\"\""

fun String?.isAssistantValid() = !(this == null || isBlank() || this == EMPTY_STRING)
