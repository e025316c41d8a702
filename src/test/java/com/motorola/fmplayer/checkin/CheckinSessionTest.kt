/*
 * Counts check-in events through CheckinMethods, then ends the session by starting
 * FMCheckinService with an FM_SESSION intent carrying the duration, and reads the single line the
 * analytics service logged. The line lists the duration first, then each count under its short
 * key. A second session shows the counts were cleared.
 */
package com.motorola.fmplayer.checkin

import android.content.Intent
import com.motorola.fmplayer.assistantactions.AssistantActionError
import host.analytics.AnalyticsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The counts reported during a radio session, sent by FMCheckinService as the service starts it. */
@RunWith(RobolectricTestRunner::class)
class CheckinSessionTest {

    /**
     * Stops Koin after each test so the next one can start it again.
     */
    @After
    fun stop() = stopKoin()

    private fun endSession(durationMs: Long): String {
        ShadowLog.clear()
        // create and then startCommand run the service as the system would. The log is cleared
        // first, so single() finds only this session's line.
        Robolectric.buildService(FMCheckinService::class.java, Intent("FM_SESSION").putExtra("d", durationMs))
            .create().startCommand(0, 1)
        return ShadowLog.getLogsForTag(AnalyticsService.TAG).single().msg
    }

    @Test
    fun sessionEventCarriesEachCountUnderItsHolderAndStartsOver() {
        CheckinMethods.incrementFeedbackClicked()
        CheckinMethods.incrementFeedbackClicked()
        CheckinMethods.loadPresetClicked()
        CheckinMethods.tuneVoiceCommand(true)
        CheckinMethods.voiceCommandError(AssistantActionError.NoFavoriteStation)
        CheckinMethods.recordingEvent(-1L, 2)
        CheckinMethods.seekTune("sf", 1)
        CheckinMethods.updateStoppedVia(6)

        assertEquals("com.motorola.fmplayer FM_SESSION d=60000;sv=6;mfc=2;lpc=1;vctn=1;epfnf=1;rec=:2;st=sf:1",
            endSession(60000L))
        // Nothing was counted since the first session, so only the duration is reported.
        assertEquals("com.motorola.fmplayer FM_SESSION d=5000", endSession(5000L))
    }
}
