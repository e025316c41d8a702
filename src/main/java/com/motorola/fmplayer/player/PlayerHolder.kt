/*
 * Plays one media URI through a lazily created MediaPlayer and reports progress to a
 * PlaybackInfoListener. init wires the completion callback, prepares synchronously, applies the
 * preferred output device and starts playback. Playback then pushes the position once per second
 * from a single-thread scheduled executor. Completion shuts that executor down and reports
 * position 0, and release stops the ticker and frees the player.
 */
package com.motorola.fmplayer.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.motorola.fmplayer.utils.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PlayerHolder(private var context: Context, private var listener: PlaybackInfoListener)
    : PlayerAdapter {
    /**
     * Created on first access, so the same instance serves every later call; once released it is
     * not recreated.
     */
    private val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }
    private var executor: ScheduledExecutorService? = null
    private var seekBarPositionUpdateTask: Runnable? = null

    companion object {
        const val PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 1000
        private var TAG: String = Logger.getTag()
    }

    override fun init(mediaUri: String?, audioDeviceInfo: AudioDeviceInfo?) {
        mediaPlayer.setOnCompletionListener {
            stopUpdatingCallbackWithPosition()
            listener.onPlaybackCompleted()
        }
        if (Logger.DEBUG) Log.d(TAG, "init with uri: $mediaUri")
        mediaPlayer.setDataSource(context, Uri.parse(mediaUri))
        // prepare() is synchronous and must finish before start() is called in play().
        mediaPlayer.prepare()
        // A null device leaves routing to the system default.
        mediaPlayer.setPreferredDevice(audioDeviceInfo)
        play()

        listener.onPositionChanged(0)
    }

    override fun release() {
        executor?.shutdownNow()
        mediaPlayer.release()
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    override fun play() {
        if (Logger.DEBUG) Log.d(TAG, "play isPlaying: " + mediaPlayer.isPlaying)
        if (!mediaPlayer.isPlaying) {
            // Each start gets a new executor; the one of an earlier start (still ticking after a
            // pause) is shut down first, and a shut-down executor cannot be reused.
            executor?.shutdownNow()
            executor = Executors.newSingleThreadScheduledExecutor()
            seekBarPositionUpdateTask = Runnable { updateProgressCallbackTask() }
            mediaPlayer.start()
            startUpdatingCallbackWithPosition()
        }
    }

    override fun pause() {
        if (Logger.DEBUG) Log.d(TAG, "play isPlaying: " + mediaPlayer.isPlaying)
        // Pausing keeps the executor running; its task skips updates while not playing, so the
        // last reported position stays.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }

    override fun seekTo(position: Int) {
        if (Logger.DEBUG) Log.d(TAG, "seekTo: $position")
        mediaPlayer.seekTo(position)
    }

    override fun routeTo(audioDeviceInfo: AudioDeviceInfo?) {
        if (Logger.DEBUG) Log.d(TAG, "routeTo: $audioDeviceInfo")
        mediaPlayer.setPreferredDevice(audioDeviceInfo)
    }

    private fun startUpdatingCallbackWithPosition() {
        val task = seekBarPositionUpdateTask
        if (task != null) {
            // Initial delay 0 and period 1000 ms give ticks at 0, 1000 and 2000 ms after start,
            // each reading currentPosition.
            executor?.scheduleAtFixedRate(task,
                    0,
                    PLAYBACK_POSITION_REFRESH_INTERVAL_MS.toLong(),
                    TimeUnit.MILLISECONDS)
        }
    }

    private fun stopUpdatingCallbackWithPosition() {
        if (executor != null) {
            executor?.shutdownNow()
        }
        // Resets the listener to 0 so the UI shows the start after completion.
        listener.onPositionChanged(0)
        executor = null
        seekBarPositionUpdateTask = null
    }

    private fun updateProgressCallbackTask() {
        // Guards against ticks that fire while paused or after completion.
        if (mediaPlayer.isPlaying) {
            val currentPosition = mediaPlayer.currentPosition
            listener.onPositionChanged(currentPosition)
        }
    }

}
