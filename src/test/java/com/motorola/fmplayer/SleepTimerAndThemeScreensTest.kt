/*
 * Opens screens through ChangeThemeActivity by their code, as the app does. It checks that the
 * theme preference and the system dark mode choose between the dark and default variants of the
 * sleep timer screen. It then checks that the sleep timer screen's clock, start button and
 * FMSleepTimerService work together from picking minutes to the timer ending. Phone supplies the
 * app and the activity started next, and phone.run with a duration stands in for waiting, so
 * countdowns finish without real time passing.
 */
package com.motorola.fmplayer

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.customview.ClockView
import com.motorola.fmplayer.service.FMSleepTimerService
import com.motorola.fmplayer.service.MotoFMPlayerService
import com.motorola.fmplayer.utils.FMUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The sleep timer screen (GUIDE job 18) and the theme deciding how screens open (job 20), opened as the app opens them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SleepTimerAndThemeScreensTest {

    private val phone = Phone()

    @After
    fun stop() = stopKoin()

    /** ChangeThemeActivity asked for a screen by its code (consent given before); the screen it starts. */
    private fun <T : Activity> open(code: Int): T {
        // Written before the launch, so ChangeThemeActivity reads the stored consent when it is
        // created.
        FMUtils.setInt(phone.app, "CTA_DIALOG_KEY", 1)
        Robolectric.buildActivity(ChangeThemeActivity::class.java,
            Intent().putExtra(ChangeThemeActivity.CHANGE_ACTIVITY, code)).setup()
        // The screen ChangeThemeActivity started is taken first, then phone.run lets its setup
        // finish.
        val screen = phone.next<T>()
        phone.run()
        return screen
    }

    private fun View.tap(x: Float, y: Float) {
        // A down and an up at the same point, 50 ms apart, make a tap at (x, y) in the view's own
        // coordinates.
        val time = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun theThemeChoiceDecidesTheVariantAndASystemFlipRestartsTheOpenScreen() {
        // With no theme preference, the dark variant opens. commit() writes synchronously, so the
        // next open already sees the light value.
        assertTrue(open<Activity>(ChangeThemeActivity.SLEEP_TIMER_ACTIVITY) is FMSleepTimerActivityDark)
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
            .putString(phone.app.getString(R.string.pref_theme_key), phone.app.getString(R.string.pref_theme_light_value)).commit()
        val light = open<Activity>(ChangeThemeActivity.SLEEP_TIMER_ACTIVITY)
        assertTrue(light is FMSleepTimerActivityDefault)

        // Flipping the system to dark while the light screen is open makes that screen finish.
        CurrentTheme.setUiMode(phone.app, true)
        assertTrue("the open screen restarts through the launcher", light.isFinishing)
    }

    private fun View.drag(vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        // Sends a down at the first point, a move at each point 20 ms apart, and an up at the last
        // point 20 ms after the final move.
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0].first, points[0].second, 0))
        points.forEachIndexed { i, (x, y) -> dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, MotionEvent.ACTION_MOVE, x, y, 0)) }
        val (x, y) = points.last()
        dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * points.size, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun pickedMinutesCountDownCancelStopsAndTheEndClosesTheScreen() {
        val screen = open<FMSleepTimerActivity>(ChangeThemeActivity.SLEEP_TIMER_ACTIVITY)
        val clock = screen.findViewById<ClockView>(R.id.clock)
        val start = screen.findViewById<View>(R.id.start_timer)
        val timer = phone.service(FMSleepTimerService::class.java)
        // The clock starts at 15 min, and a tap at the middle of the right edge picks 30 min.
        assertEquals("15 min", screen.findViewById<TextView>(R.id.sleep_value).text.toString())
        clock.tap(clock.width - 5f, clock.height / 2f)
        assertEquals("30 min", screen.findViewById<TextView>(R.id.sleep_value).text.toString())
        // a drag that ends right on a number picks it as well
        clock.drag(clock.width - 5f to clock.height / 2f, clock.width / 2f to 5f, 5f to clock.height / 2f)
        // The drag runs from the right edge over the top to the left edge, and ends on 90 min.
        phone.run(2000)
        assertEquals("90 min", screen.findViewById<TextView>(R.id.sleep_value).text.toString())
        // Back to 30 min, which the countdown below starts from.
        clock.tap(clock.width - 5f, clock.height / 2f)
        // a clock restored before anyone listens to it
        ClockView(screen).onRestoreInstanceState(clock.onSaveInstanceState())

        // After 60 000 ms of a 30 min timer, 29:00 remains.
        start.performClick()
        phone.run(60_000)
        assertTrue(timer.isTimerOn)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.countdown_container).visibility)
        assertEquals("29:00", screen.findViewById<TextView>(R.id.txt_remaining_time).text.toString())
        // A second click on the same button cancels the timer and shows the clock again.
        start.performClick()
        assertFalse(timer.isTimerOn)
        assertEquals(View.VISIBLE, clock.visibility)

        clock.tap(clock.width / 2f, 5f)
        start.performClick()
        // The value picked at the top of the clock expires within 15 minutes and 2 seconds, after
        // which the screen finishes and the timer is off.
        phone.run(15 * 60_000 + 2000)
        assertTrue(screen.isFinishing)
        assertFalse(timer.isTimerOn)
    }
}
