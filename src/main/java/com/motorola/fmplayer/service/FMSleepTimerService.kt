package com.motorola.fmplayer.service

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.CountDownTimer
import android.os.IBinder
import android.os.SystemClock

/**
 * The sleep timer: counts down the time the user picked and then tells MotoFMPlayerService to stop
 * the radio (SLEEP_TIMER_ACTION). The sleep timer screen binds to it to start, stop and watch the
 * countdown; the radio service stops it (STOP_SLEEP_TIMER_ACTION) whenever the radio goes off.
 */
class FMSleepTimerService : Service() {

    interface SleepTimerCallback {
        fun onTick(remainingTime: Long)
        fun onFinish()
        fun onStopped()
    }

    inner class SleepTimerBinder : Binder() {
        val service: FMSleepTimerService
            get() = this@FMSleepTimerService
    }

    private val binder = SleepTimerBinder()
    private var callback: SleepTimerCallback? = null
    private var timer: CountDownTimer? = null
    private var endTime = 0L

    /** The length of the running countdown, in milliseconds. */
    var totalTime = 0L
        private set

    val isTimerOn: Boolean
        get() = timer != null

    val remainingTimeSeconds: Long
        get() = if (isTimerOn) maxOf(0L, endTime - SystemClock.elapsedRealtime()) / 1000L else 0L

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_SLEEP_TIMER) {
            stopTimer()
            if (callback == null) stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    fun registerSleepTimerCallback(callback: SleepTimerCallback) {
        this.callback = callback
    }

    fun unregisterSleepTimerCallback() {
        callback = null
    }

    fun startTimer(timeMs: Long) {
        timer?.cancel()
        totalTime = timeMs
        endTime = SystemClock.elapsedRealtime() + timeMs
        timer = object : CountDownTimer(timeMs, TICK_MS) {
            override fun onTick(millisUntilFinished: Long) {
                callback?.onTick(millisUntilFinished)
            }

            override fun onFinish() {
                timer = null
                startService(Intent(ACTION_SLEEP_TIMER)
                    .setComponent(ComponentName(this@FMSleepTimerService, RADIO_SERVICE)))
                callback?.onFinish()
                stopSelf()
            }
        }.start()
    }

    /** Cancels a running countdown; the screen hears of it through onStopped. */
    fun stopTimer() {
        val running = timer ?: return
        running.cancel()
        timer = null
        callback?.onStopped()
    }

    private companion object {
        const val TICK_MS = 1000L
        const val ACTION_SLEEP_TIMER = "com.motorola.fmplayer.SLEEP_TIMER_ACTION"
        const val ACTION_STOP_SLEEP_TIMER = "com.motorola.fmplayer.STOP_SLEEP_TIMER_ACTION"
        const val RADIO_SERVICE = "com.motorola.fmplayer.service.MotoFMPlayerService"
    }
}
