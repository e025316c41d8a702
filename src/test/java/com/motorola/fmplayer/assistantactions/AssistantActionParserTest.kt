/*
 * Feeds AssistantActionParserImpl intents and compares the actions it returns. Each OPEN, CLOSE,
 * SCAN or PLAY_FAVORITES action maps to its own object, and any other action, or none, maps to
 * UnknownAction. For TUNE_STATION, the STATION_NAME extra decides the result: a number becomes
 * TuneAction(frequency) in kHz, other text becomes TuneAction(name), and an empty or missing extra
 * becomes TuneAction(name = ""). Koin is started with the check-in counts cleared before each test
 * and stopped after it, so checkinCounts() shows only that test's parses.
 */
package com.motorola.fmplayer.assistantactions

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/** The assistant's intents as AssistantActionsActivity hands them to the parser. */
@RunWith(RobolectricTestRunner::class)
class AssistantActionParserTest {

    private val parser by lazy { AssistantActionParserImpl(RuntimeEnvironment.getApplication()) }

    private fun parse(action: String?) = parser.parse(Intent(action))

    private fun tune(said: String?) = parser.parse(
        Intent("com.motorola.fmplayer.intent.action.TUNE_STATION")
            .putExtra("com.motorola.fmplayer.intent.extra.STATION_NAME", said)
    )

    @Before
    fun start() = startKoinAndClearCheckin()

    @After
    fun stop() = stopKoin()

    @Test
    fun eachIntentActionGivesItsAction() {
        assertEquals(OpenAction, parse("com.motorola.fmplayer.intent.action.OPEN"))
        assertEquals(CloseAction, parse("com.motorola.fmplayer.intent.action.CLOSE"))
        assertEquals(ScanAction, parse("com.motorola.fmplayer.intent.action.SCAN"))
        assertEquals(PlayFavoriteAction, parse("com.motorola.fmplayer.intent.action.PLAY_FAVORITES"))
        assertEquals(UnknownAction, parse("com.motorola.fmplayer.intent.action.TUNE_TO"))
        assertEquals(UnknownAction, parse(null))
    }

    @Test
    fun spokenFrequencyIsTunedInKilohertz() {
        // Worked values: "87.55 MHz" gives 87550, "88.0004" gives 88000, "98,5" is accepted with a
        // comma, and "150" gives 150000 because the parser does no range check. None of these is
        // counted.
        mapOf(
            "98.5" to 98500, "98,5" to 98500, "101" to 101000, "87.55 MHz" to 87550,
            "FM 107.9" to 107900, " 99.1fm " to 99100, "88.0004" to 88000, "150" to 150000
        ).forEach { (said, kHz) -> assertEquals(said, TuneAction(frequency = kHz), tune(said)) }
        assertEquals("", checkinCounts())
    }

    @Test
    fun anythingElseIsAStationNameAndNothingIsAnEmptyOne() {
        // "98.5 Jazz" contains words, so it is a name; "FM" alone is a name too.
        listOf("Radio One", "Kiss FM", "98.5 Jazz", "FM").forEach { assertEquals(TuneAction(name = it), tune(it)) }
        // A pair of quote marks counts as empty, the same as null, "" and blanks.
        listOf(null, "", "  ", "\"\"").forEach { assertEquals(TuneAction(name = ""), tune(it)) }
    }

    @Test
    fun unreadableFrequencyIsAFormatErrorThatTunesNothing() {
        // Each malformed number gives TuneAction() with nothing set, and the four inputs are
        // counted four times under etff.
        listOf("98.5.1", "98 5", "98.", "9999999").forEach { assertEquals(it, TuneAction(), tune(it)) }
        assertEquals("etff=4", checkinCounts())
    }
}
