/*
 * Accent-insensitive comparison of strings using an ICU Collator.
 */
package com.motorola.fmplayer.utils

import android.annotation.SuppressLint
import android.icu.text.Collator
import java.util.Locale

// android.icu requires API level 24
@SuppressLint("NewApi")
fun String.compareNoAccent(stringToCompare: String, locale: Locale = Locale.getDefault()): Boolean =
    Collator.getInstance(locale).apply {
        // PRIMARY strength ignores accent and case differences, so "é" equals "E".
        strength = Collator.PRIMARY
        decomposition = Collator.CANONICAL_DECOMPOSITION
    }.compare(this, stringToCompare) == 0

/**
 * This matches whole space-separated words only, so "Rádio Nova" contains "radio" but not "rad".
 */
fun String.containsNoAccent(stringToCompare: String, locale: Locale = Locale.getDefault()): Boolean =
    split(" ").any { word ->
        word.compareNoAccent(stringToCompare, locale)
    }
