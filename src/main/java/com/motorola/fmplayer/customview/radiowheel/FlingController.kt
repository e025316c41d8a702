/*
 * Animates the radio wheel on the main thread, either as a fling whose end is snapped by the view
 * model or as a scroll over a distance to a frequency. A Scroller holds the motion, and run(),
 * posted to a main-looper handler, reports each frame's position change to the listener and
 * re-posts itself until the Scroller ends. Frequency requests that arrive mid-motion are queued
 * and played in order; onScrollFinished comes only once the queue is empty, and stopFling ends
 * everything.
 */
package com.motorola.fmplayer.customview.radiowheel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Scroller
import com.motorola.fmplayer.utils.Logger
import java.util.LinkedList
import java.util.Queue

class FlingController(
    context: Context,
    private val scrollChangedListener: ScrollChangedListener,
    private val radioWheelViewModel: RadioWheelViewModel
) : Runnable
{
    private val scroller: Scroller
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var lastScrollX: Int = 0
    private val frequencyQueue: Queue<Int> = LinkedList()

    var isRunning : Boolean = false
        private set

    init {
        scroller = Scroller(context, AccelerateDecelerateInterpolator()).apply {
            setFriction(ViewConfiguration.getScrollFriction() * 3)
        }
    }

    companion object {
        private val TAG = Logger.getTag()
        // one scroll step a frame: re-posting at once kept the main thread busy until the clock moved
        private const val FRAME_MILLIS = 16L
    }

    override fun run() {
        if(scroller.computeScrollOffset()) {
            val currentX = scroller.currX
            // Positions start at 0, so old minus new is passed on; moving from 30 to 50 reports
            // -20.
            scrollChangedListener.onScrollChanged(lastScrollX - currentX)
            lastScrollX = currentX
            handler.postDelayed(this, FRAME_MILLIS)
        } else {
            // A queued frequency's distance is measured from the wheel's position now, not from
            // when it was queued.
            frequencyQueue.poll()?.let { nextFreq ->
                // we still have frequencies to scroll, do it
                startScrollTo(radioWheelViewModel.getNearestDistanceTo(nextFreq))
            } ?: run {
                // no more stuff to scroll, finish itself
                isRunning = false
                scroller.forceFinished(true)
                scrollChangedListener.onScrollFinished()
            }
        }
    }

    fun startFling(velocityX: Float, currentScrollX: Int, width: Int) {
        if (Logger.DEBUG) Log.d(TAG, "startFling() called with: velocityX = [$velocityX], currentScrollX = [$currentScrollX]")
        isRunning = true
        scrollChangedListener.onScrollStarted()
        lastScrollX = 0
        scroller.fling(0, 0, velocityX.toInt(), 0, Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)
        if(scroller.computeScrollOffset()) {
            // Replaces the Scroller's natural end with one snapped to a mark or nearby station,
            // using the current scroll and width to find the landing mark.
            scroller.finalX = radioWheelViewModel.calculateTargetScroll(
                scroller.finalX,
                currentScrollX,
                width
            )
        }
        handler.post(this)
    }

    fun stopFling() {
        isRunning = false
        lastScrollX = 0
        scroller.forceFinished(true)
        // Stops the frame loop and drops the queued frequencies.
        handler.removeCallbacks(this)
        frequencyQueue.clear()
    }

    fun startScrollToFreq(freq: Int) {
        if (Logger.DEBUG) Log.d(TAG, "startScrollToFreq() called with: freq = [$freq]")
        // True while a motion is still running, so the request waits for run() to poll it.
        if(scroller.computeScrollOffset()) {
            if (Logger.DEBUG) Log.w(TAG, "startScrollToFreq(): previous scroll hasn't finished, queing op.")
            frequencyQueue.offer(freq)
            return
        }
        startScrollTo(radioWheelViewModel.getNearestDistanceTo(freq))
    }

    fun startScrollTo(distance: Int) {
        if(Logger.DEBUG) Log.d(TAG, "startScrollTo() called with: distance = [$distance]")

        isRunning = true
        scrollChangedListener.onScrollStarted()
        lastScrollX = 0
        // Negated so the old-minus-new deltas from run() add up to +distance for the listener.
        scroller.startScroll(0, 0, -distance, 0)
        handler.post(this)
    }
}
