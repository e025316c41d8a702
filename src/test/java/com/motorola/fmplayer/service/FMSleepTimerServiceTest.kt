/*
 * Runs the sleep timer service under Robolectric with a callback that logs each tick, finish and
 * stop as text. The paused main looper is then advanced to move the countdown forward. One test
 * lets a three-second countdown run out and expects a start intent for the radio service. The
 * other cancels a minute-long countdown with the stop action and expects nothing to start, even
 * after two minutes.
 */
package com.motorola.fmplayer.service

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The sleep timer's countdown, and what it tells the radio at its end. */
@RunWith(RobolectricTestRunner::class)
class FMSleepTimerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly created
     * service, callback and heard list.
     */
    private val controller = Robolectric.buildService(FMSleepTimerService::class.java).create()
    private val timer = controller.get()
    private val heard = mutableListOf<String>()

    init {
        timer.registerSleepTimerCallback(object : FMSleepTimerService.SleepTimerCallback {
            override fun onTick(remainingTime: Long) {
                // Milliseconds are truncated to whole seconds: 2400 is logged as "tick 2".
                heard += "tick ${remainingTime / 1000}"
            }

            override fun onFinish() {
                heard += "finish"
            }

            override fun onStopped() {
                heard += "stopped"
            }
        })
    }

    @Test
    fun theEndOfTheCountdownAsksTheRadioServiceToStop() {
        timer.startTimer(3000)
        assertTrue(timer.isTimerOn)
        // After 1200 ms of a 3000 ms countdown, 1800 ms remain, which must read as 1 whole second.
        looper.idleFor(Duration.ofMillis(1200))
        assertEquals(1, timer.remainingTimeSeconds)
        // Nothing may be started before the countdown ends.
        assertNull(shadowOf(app).nextStartedService)
        // Three more seconds take the looper well past the 3000 ms end.
        looper.idleFor(Duration.ofSeconds(3))

        val stop = shadowOf(app).nextStartedService
        assertEquals("com.motorola.fmplayer.SLEEP_TIMER_ACTION", stop.action)
        assertEquals("com.motorola.fmplayer.service.MotoFMPlayerService", stop.component?.className)
        assertEquals("finish", heard.last())
        assertTrue(heard.first().startsWith("tick"))
        assertFalse(timer.isTimerOn)
        assertTrue(shadowOf(timer).isStoppedBySelf)
    }

    @Test
    fun theStopActionCancelsTheCountdown() {
        timer.startTimer(60_000)
        // withIntent delivers the stop action to the same running service through onStartCommand.
        controller.withIntent(Intent("com.motorola.fmplayer.STOP_SLEEP_TIMER_ACTION")).startCommand(0, 1)
        assertFalse(timer.isTimerOn)
        assertEquals("stopped", heard.last())
        // Idling past the original minute shows that the cancelled countdown left nothing posted
        // that would start the radio service.
        looper.idleFor(Duration.ofMinutes(2))
        assertNull(shadowOf(app).nextStartedService)
    }
}
