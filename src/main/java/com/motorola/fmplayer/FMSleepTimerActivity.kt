/*
 * Lets the user pick a number of minutes on a dial and runs a sleep timer through a service that
 * is both started and bound, switching between a picker view and a countdown view. onCreate starts
 * and binds the service. Once it connects, the activity registers a callback and picks a view from
 * the service's timer state. The start button then stops or starts the service's timer. Ticks from
 * the service redraw the ring and the remaining time until the timer finishes. The service
 * reference and serviceBound are shared by the connection, the click handler and onDestroy.
 */
package com.motorola.fmplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.motorola.fmplayer.customview.ClockView
import com.motorola.fmplayer.customview.TimerCircleView
import com.motorola.fmplayer.service.FMSleepTimerService
import com.motorola.fmplayer.utils.ThemeResources

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A provision is given to set the timer for FM player.
 * Countdown gets started when user starts it.
 */
abstract class FMSleepTimerActivity : FMBaseActivity() {
    private var service: FMSleepTimerService? = null
    private var serviceBound = false
    /**
     * Views are looked up lazily on first use, so none may be touched before setContentView in
     * onCreate.
     */
    private val sleepValueContainer by lazy { findViewById(R.id.sleep_value_container) as ViewGroup }
    private val sleepValueText by lazy {
        (findViewById(R.id.sleep_value) as TextView).apply { setTextColor(sleepTimerActivityTextColor) }
    }
    /**
     * The listener keeps sleepValueText in step with the dial and passes the dial value straight
     * through as minutes.
     */
    private val clockView by lazy {
        (findViewById(R.id.clock) as ClockView).apply {
            setTimeChangedListener(object :
                    ClockView.ClockTimeChangedListener {
                override fun onClockTimeChanged(time: Int) {
                    sleepValueText.text = formatMinutesString(time)
                }
            })
        }
    }

    private val countdownContainer by lazy { findViewById(R.id.countdown_container) as ViewGroup }
    private val timerText by lazy {
        (findViewById(R.id.txt_remaining_time) as TextView).apply { setTextColor(sleepTimerActivityTextColor) }
    }
    private val startTimerImage by lazy {
        (findViewById(R.id.start_timer) as ImageView).apply { setOnClickListener { startTimerClick(it) } }
    }
    private val circleView by lazy {
        findViewById(R.id.timer_circle_view) as TimerCircleView
    }
    private val sleepTimerActivityTextColor by lazy {
        ThemeResources.getSleepTimerActivityTextColor(this)
    }

    /**
     * The service calls these only while the callback is registered; onTick gets milliseconds,
     * e.g. 90500 ms becomes 90 s and shows as "01:30".
     */
    private val callback = object : FMSleepTimerService.SleepTimerCallback {
        override fun onTick(remainingTime: Long) {
            circleView.update(remainingTime)
            timerText.text = secondsToString(TimeUnit.MILLISECONDS.toSeconds(remainingTime))
        }

        override fun onFinish() {
            // Reaching the end closes this activity and the ones below it in the task that share
            // its affinity.
            this@FMSleepTimerActivity.finishAffinity()
        }
        override fun onStopped() {
            showSleepTimerUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_timer)
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.timer_title)
        }
        // Reading clockView here also creates it and installs its listener, so later dial moves
        // update the label.
        sleepValueText.text = formatMinutesString(clockView.currentTime)
        // Likewise for the start button, so a tap before the service connects reaches startTimerClick.
        startTimerImage.setImageResource(ThemeResources.getSleepTimerButtonResource(true))
        startSleepTimerService()
    }

    /**
     * The service is started before it is bound, so it keeps running after this activity unbinds
     * and a timer can outlive the screen.
     */
    private fun startSleepTimerService() {
        val intent = Intent(this, FMSleepTimerService::class.java)
        startService(intent)
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Only this screen is closed, and the event still goes on to super for the return
            // value.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // serviceBound is set only after the callback is registered, so the callback is undone
        // only when the connection was made; the binding made in onCreate is undone always.
        if (serviceBound) {
            service?.unregisterSleepTimerCallback()
        }
        unbindService(mServiceConnection)
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // The cast expects the binder to be a SleepTimerBinder; any other binder type throws
            // ClassCastException.
            this@FMSleepTimerActivity.service = (service as FMSleepTimerService.SleepTimerBinder).service
            this@FMSleepTimerActivity.service?.apply {
                registerSleepTimerCallback(callback)
                if (isTimerOn) {
                    // Re-construct the circleView UI and show countdown.
                    circleView.totalTime = totalTime
                    showCountdownUI()
                } else {
                    showSleepTimerUI()
                }
            }
            // serviceBound is set last, after registration, which is the order onDestroy relies
            // on.
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@FMSleepTimerActivity.service = null
            serviceBound = false
        }
    }

    /**
     * Before a connection exists, a tap only retries starting and binding and does not start a
     * timer.
     */
    internal fun startTimerClick(view: View) {
        if (serviceBound) {
            service?.let {
                if (it.isTimerOn) {
                    it.stopTimer()
                    showSleepTimerUI()
                    view.contentDescription = getString(R.string.start_sleep_timer_desc)
                } else {
                    showCountdownUI()
                    // Dial minutes become milliseconds, e.g. 15 * 60 * 1000 = 900000. The same
                    // value is given to circleView as its total.
                    it.startTimer(clockView.currentTime * 60L * 1000L)
                    circleView.totalTime = clockView.currentTime * 60L * 1000L
                    view.contentDescription = getString(R.string.stop_sleep_timer_desc)
                }
            }
        } else {
            startSleepTimerService()
        }
    }

    private fun showSleepTimerUI() {
        sleepValueContainer.visibility = View.VISIBLE
        clockView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the hidden views' space in the layout, so the screen
        // does not reflow when switching.
        countdownContainer.visibility = View.INVISIBLE
        startTimerImage.setImageResource(ThemeResources.getSleepTimerButtonResource(true))
        startTimerImage.contentDescription = getString(R.string.start_sleep_timer_desc)
    }

    private fun showCountdownUI() {
        sleepValueContainer.visibility = View.INVISIBLE
        clockView.visibility = View.INVISIBLE
        countdownContainer.visibility = View.VISIBLE
        startTimerImage.setImageResource(ThemeResources.getSleepTimerButtonResource(false))
        // With no service connected, the countdown text keeps whatever it showed before.
        service?.let {
            timerText.text = secondsToString(it.remainingTimeSeconds)
        }
        startTimerImage.contentDescription = getString(R.string.stop_sleep_timer_desc)
    }

    private fun secondsToString(seconds: Long): String = DateUtils.formatElapsedTime(seconds)

    /**
     * The minute count is formatted for the default locale at short width, e.g. 30 gives a short
     * form such as "30 min" in English.
     */
    internal fun formatMinutesString(time: Int): String =
            MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.SHORT)
                .formatMeasures(Measure(time, MeasureUnit.MINUTE))
}
