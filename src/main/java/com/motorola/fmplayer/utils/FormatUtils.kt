package com.motorola.fmplayer.utils

import android.content.Context
import com.motorola.fmplayer.R
import java.text.NumberFormat

/**
 * Formats a frequency in thousands to a string.
 */
fun Int.frequencyFormat(context: Context): String? {
  val numberFormat = NumberFormat.getInstance()
  numberFormat.maximumFractionDigits = 2
  // 98500 formats as "98.5" and 9000 as "09.0": at least two integer digits and one to two
  // fraction digits.
  numberFormat.minimumIntegerDigits = 2
  numberFormat.minimumFractionDigits = 1

  // Localise decimal symbol
  // Java sdk emit "," for certain locales so need to change to "." here
  return numberFormat.format(this / 1000.0f).replace(",", ".")
      .replace(".", context.resources.getString(R.string.fm_freq_decimal_symbol))
}
