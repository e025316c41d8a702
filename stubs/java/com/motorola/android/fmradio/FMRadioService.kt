// Stand-in for the phone's FM tuner system service (com.motorola.android.fmradio.FMRadioService; a device these machines lack): a tuner over the station table stations.csv.
package com.motorola.android.fmradio

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log

/**
 * A tuner that receives the stations of stations.csv (beside this class on the class path). It
 * keeps power, band, frequency, volume and RDS state; tune goes to any frequency in the band, seek
 * and scan stop at the stations. Results reach the callbacks on the main looper, after the call
 * that caused them has returned (a station's RDS a moment after its tune, seek or scan result),
 * under these codes (value in brackets):
 * 0 tuned [frequency], 1 seek done [frequency], 2 scan done, 3 scan stopped [frequency],
 * 4 RDS station name [text], 5 RDS radio text [text], 9 enabled, 10 disabled, 19 band set [band],
 * 20 RDS on, 21 RDS off, 22 volume set [volume], 24 audio mode changed [mode],
 * 25 station found while scanning [frequency].
 */
class FMRadioService : Service() {

    private class Station(val freq: Int, val name: String, val text: String)

    private val stations by lazy {
        FMRadioService::class.java.getResourceAsStream("stations.csv")!!.bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                    .map { it.split(",", limit = 3) }
                    .map { Station(it[0].trim().toInt(), it[1], it[2]) }
                    .sortedBy { it.freq }
                    .toList()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val tuner = Tuner()

    override fun onBind(intent: Intent): IBinder = tuner

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private inner class Tuner : IFMRadioService.Stub() {
        private val callbacks = mutableListOf<IFMRadioServiceCallback>()
        private var on = false
        private var band = 0
        private var customBand = 76000..108000
        private var freq = 0
        private var volume = 0
        private var rds = false
        private var audioMode = 0
        private var scanning = false
        private val scanSteps = Any()
        private val rdsDecoding = Any()

        /** Band 3 is Japan's, band 4 the one set by setCustomBand, the others 87.5-108 MHz. */
        private fun range() = when (band) {
            3 -> 76000..95000
            4 -> customBand
            else -> 87500..108000
        }

        private fun stationAt(freq: Int) = stations.firstOrNull { it.freq == freq }

        private fun report(cmd: Int, result: Int = 1, value: Any = "") {
            val targets = synchronized(callbacks) { callbacks.toList() }
            handler.post {
                for (callback in targets) {
                    try {
                        callback.onCommandComplete(cmd, result, value.toString())
                    } catch (e: RemoteException) {
                        Log.w(TAG, "callback failed for command $cmd", e)
                    }
                }
            }
        }

        /**
         * Reports the audio mode when it changes and, with RDS on, the station's RDS once it is decoded
         * from the air, a moment later; dropped when the tuner has moved on or gone off by then.
         */
        private fun reportReception() {
            val station = stationAt(freq)
            val mode = if (station != null) 1 else 0
            if (mode != audioMode) {
                audioMode = mode
                report(24, value = mode)
            }
            handler.removeCallbacksAndMessages(rdsDecoding)
            if (rds && station != null) handler.postAtTime({
                synchronized(this@Tuner) {
                    if (on && rds && !scanning && freq == station.freq) {
                        if (station.name.isNotBlank()) report(4, value = station.name)
                        if (station.text.isNotBlank()) report(5, value = station.text)
                    }
                }
            }, rdsDecoding, SystemClock.uptimeMillis() + RDS_DECODE_MS)
        }

        private fun moveTo(target: Int, cmd: Int) {
            freq = target
            report(cmd, value = freq)
            reportReception()
        }

        override fun isCustomBandSupported() = true

        override fun getFMStreamType() = AudioManager.STREAM_MUSIC

        override fun registerCallback(callback: IFMRadioServiceCallback) {
            // one entry per callback binder, however often it is registered
            synchronized(callbacks) { if (callbacks.none { it.asBinder() == callback.asBinder() }) callbacks += callback }
        }

        override fun unregisterCallback(callback: IFMRadioServiceCallback) {
            synchronized(callbacks) { callbacks.removeAll { it.asBinder() == callback.asBinder() } }
        }

        @Synchronized
        override fun enable(band: Int): Boolean {
            if (on) return false
            on = true
            this.band = band
            freq = range().first
            report(9)
            return true
        }

        @Synchronized
        override fun disable(): Boolean {
            if (!on) return false
            endScan()
            on = false
            rds = false
            report(10)
            return true
        }

        @Synchronized
        override fun isFmOn() = on

        @Synchronized
        override fun getBand() = band

        @Synchronized
        override fun setBand(band: Int) {
            this.band = band
            if (freq !in range()) freq = range().first
            report(19, value = band)
            reportReception()
        }

        @Synchronized
        override fun setCustomBand(minFreq: Int, maxFreq: Int, steps: Int, emphasis: Int) {
            customBand = minFreq..maxFreq
        }

        @Synchronized
        override fun setRdsEnable(enable: Boolean, mode: Int) {
            rds = enable
            report(if (enable) 20 else 21)
            if (enable) reportReception()
        }

        @Synchronized
        override fun getAudioMode() = audioMode

        @Synchronized
        override fun tune(freq: Int): Boolean {
            if (!on || freq !in range()) return false
            moveTo(freq, 0)
            return true
        }

        /** Stops at the next station in the direction, or at the band's edge when there is none. */
        @Synchronized
        override fun seek(direction: Int) {
            if (!on || scanning) {
                report(1, 0, freq)
                return
            }
            val inBand = stations.map { it.freq }.filter { it in range() }
            val target = if (direction == 0) inBand.firstOrNull { it > freq } ?: range().last
                    else inBand.lastOrNull { it < freq } ?: range().first
            moveTo(target, 1)
        }

        /** A seek ends as soon as it starts, so there is never one to stop. */
        @Synchronized
        override fun stopSeek() = on

        /** Goes up the band from its bottom, one station per step; the tuner stays on the last. */
        @Synchronized
        override fun scan(): Boolean {
            if (!on || scanning) return false
            scanning = true
            val found = stations.map { it.freq }.filter { it in range() }
            found.forEachIndexed { i, station ->
                scanStep(i + 1) {
                    freq = station
                    report(25, value = station)
                }
            }
            scanStep(found.size + 1) {
                endScan()
                report(2)
                reportReception()
            }
            return true
        }

        private fun scanStep(step: Int, action: () -> Unit) = handler.postAtTime(
                { synchronized(this@Tuner) { action() } },
                scanSteps, SystemClock.uptimeMillis() + step * SCAN_STEP_MS)

        private fun endScan() {
            scanning = false
            handler.removeCallbacksAndMessages(scanSteps)
        }

        @Synchronized
        override fun stopScan(): Boolean {
            if (!scanning) return false
            endScan()
            report(3, value = freq)
            reportReception()
            return true
        }

        @Synchronized
        override fun setVolume(volume: Int) {
            this.volume = volume
            report(22, value = volume)
        }

        // The stand-in plays no audio of its own (the sink records the tuner's input), so there is
        // no route to force and nothing to prepare for recording.
        override fun setFMRouting(device: Int) {}

        override fun recordingAudioOnPrepare() {}

        override fun recordingAudioOffPrepare() {}
    }

    companion object {
        private const val TAG = "FMRadioService"
        private const val SCAN_STEP_MS = 200L
        private const val RDS_DECODE_MS = 500L
    }
}
