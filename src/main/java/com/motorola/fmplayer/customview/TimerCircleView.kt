package com.motorola.fmplayer.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The sleep timer's countdown ring: from the top, clockwise, the share of totalTime still to run,
 * then the share already run, each in its theme colour.
 */
class TimerCircleView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** The length of the countdown, in milliseconds. */
    var totalTime: Long = 0L

    private var remainingTime = 0L
    private val ringWidth = RING_WIDTH_DP * resources.displayMetrics.density
    private val remainingPaint = ringPaint(ThemeResources.getCountDownRemainingColor(context))
    private val completedPaint = ringPaint(ThemeResources.getCountDownCompletedColor(context))
    private val ring = RectF()

    /** Redraws the ring for the time still to run, in milliseconds. */
    fun update(remainingTime: Long) {
        this.remainingTime = remainingTime
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val share = if (totalTime > 0) (remainingTime.toFloat() / totalTime).coerceIn(0f, 1f) else 0f
        val inset = ringWidth / 2
        ring.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(ring, -90f, 360f * share, false, remainingPaint)
        canvas.drawArc(ring, -90f + 360f * share, 360f * (1 - share), false, completedPaint)
    }

    private fun ringPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
    }

    private companion object {
        const val RING_WIDTH_DP = 8
    }
}
