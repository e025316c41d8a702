package com.motorola.fmplayer.assistantactions

import android.content.Context
import android.content.Intent
import com.motorola.fmplayer.R
import com.motorola.fmplayer.checkin.CheckinMethods
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Turns an assistant intent into an action by its intent action. A TUNE_STATION request carries
 * what was said in STATION_NAME: a spoken frequency in MHz ("98.5", "98,5 MHz", "FM 101") is
 * tuned in kHz, anything else is a station name. A value made only of digits, separators and the
 * units that reads as no frequency is a FrequencyFormat error and tunes nothing; an empty value
 * is passed on as an empty name, which the service reports.
 */
class AssistantActionParserImpl(private val context: Context) : AssistantActionParser {

    override fun parse(intent: Intent): AssistantAction = when (intent.action) {
        ACTION_OPEN -> OpenAction
        ACTION_CLOSE -> CloseAction
        ACTION_SCAN -> ScanAction
        ACTION_PLAY_FAVORITES -> PlayFavoriteAction
        ACTION_TUNE_STATION -> parseTune(intent.getStringExtra(EXTRA_STATION_NAME))
        else -> UnknownAction
    }

    private fun parseTune(spoken: String?): TuneAction {
        if (!spoken.isAssistantValid()) return TuneAction(name = "")
        val bare = spoken!!.replace(UNITS, "").trim()
        if (bare.any { it.isLetter() } || bare.none { it.isDigit() }) return TuneAction(name = spoken)

        val number = bare.replace(context.getString(R.string.fm_freq_decimal_symbol), ".").replace(',', '.')
        val kHz = if (NUMBER.matches(number)) {
            try {
                BigDecimal(number).movePointRight(3).setScale(0, RoundingMode.HALF_UP).intValueExact()
            } catch (e: ArithmeticException) {
                null
            }
        } else null
        if (kHz == null) CheckinMethods.voiceCommandError(AssistantActionError.FrequencyFormat)
        return TuneAction(frequency = kHz)
    }

    companion object {
        private const val ACTION_OPEN = "com.motorola.fmplayer.intent.action.OPEN"
        private const val ACTION_CLOSE = "com.motorola.fmplayer.intent.action.CLOSE"
        private const val ACTION_SCAN = "com.motorola.fmplayer.intent.action.SCAN"
        private const val ACTION_TUNE_STATION = "com.motorola.fmplayer.intent.action.TUNE_STATION"
        private const val ACTION_PLAY_FAVORITES = "com.motorola.fmplayer.intent.action.PLAY_FAVORITES"
        private const val EXTRA_STATION_NAME = "com.motorola.fmplayer.intent.extra.STATION_NAME"

        private val UNITS = Regex("(?i)mhz|fm")
        private val NUMBER = Regex("\\d+(\\.\\d+)?")
    }
}
