/*
 * Draws a horizontally scrolling frequency dial: tick marks with labels, station icons, two
 * background wedges, a centre arrow and a bottom shade. It also turns touch gestures into
 * scrolling. RadioWheelViewModel holds the mark geometry and current frequency, and every scroll
 * passes through the overridden scrollBy, which wraps scrollX into [0, maxScroll) and reports it
 * to the view model. Drags scroll directly. Flings, taps and snap-to-mark corrections run through
 * FlingController, which reports back via scrollListener. When movement settles,
 * callFrequencyListenerIfNeeded plays the station icon animation, restores the arrow and notifies
 * FrequencyChangedListener. onSizeChanged must run before onDraw, because the paths drawn with !!
 * are built there.
 */
package com.motorola.fmplayer.customview.radiowheel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.motorola.fmplayer.R
import com.motorola.fmplayer.checkin.CheckinMethods
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.ThemeResources
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class RadioWheelView : View, GestureDetector.OnGestureListener {

    private var backgroundGradient: LinearGradient? = null
    /**
     * Background wedges built in onSizeChanged from the view size. Each is thickest at its outer
     * screen edge and tapers to zero at the arrow's edge.
     */
    private var arcPathRight: Path? = null
    private var arcPathLeft: Path? = null
    /**
     * Arrow outline and its shadow, with the origin at the arrow tip. Each frame they are
     * transformed through arrowScaleMatrix into the reusable scaled paths.
     */
    private var arrowShadowPath: Path? = null
    private var arrowPath: Path? = null
    private var arrowHeight: Int = 0
    /**
     * Icon frames indexed by the animationFrame of the entry viewModel.getStation returns.
     * Favourite stations use favAnimArray.
     */
    private var stationAnimArray: Array<Bitmap?>? = null
    private var favAnimArray: Array<Bitmap?>? = null
    private var lineHeight: Int = 0
    /**
     * Set only when a touch release needs a snap. It selects check-in type 4 rather than 5 and is
     * cleared in callFrequencyListenerIfNeeded.
     */
    private var isScrolling: Boolean = false
    private var arrowWidth: Int = 0
    private var iconBase: Int = 0
    private var arrowAlphaAnimator: ValueAnimator? = null
    /**
     * Drives both the arrow's alpha and its horizontal scale. It moves between ARROW_FADED_ALPHA
     * and ARROW_MAX_ALPHA.
     */
    private var arrowAlpha = ARROW_MAX_ALPHA
    /**
     * Reused as transform targets every frame, so onDraw creates no new paths for the arrow.
     */
    private val arrowPathScaled = Path()
    private val arrowShadowPathScaled = Path()
    private val arrowScaleMatrix = Matrix()
    /**
     * Gates onScrollStarted and onFrequencyChanged. It is set on each touch release and cleared
     * once onFrequencyChanged has been delivered.
     */
    internal var shouldCallListener = false

    private val density by lazy { resources.displayMetrics.density }

    private val bottomGradient by lazy {
        LinearGradient(0f, 0f, 0f, VERTICAL_SHADOW_DP * density,
            context.getColor(R.color.bottom_gradient_start_color), context.getColor(R.color.bottom_gradient_end_color), Shader.TileMode.CLAMP)
    }

    private val arrowPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = ThemeResources.getRadioWheelArrowColor(context)
        }
    }

    /**
     * Horizontal gradient across half the arrow width (2.5dp). Past that width the end colour is
     * clamped.
     */
    private val arrowShadowPaint by lazy {
        Paint().apply {
            val arrowWidth = ARROW_WIDTH_DP * density / 2
            shader = LinearGradient(0f, 0f, arrowWidth, 0f, context.getColor(R.color.arrow_shadow_gradient_start_color),
                context.getColor(R.color.arrow_shadow_gradient_end_color), Shader.TileMode.CLAMP)
            isAntiAlias = true
        }
    }

    private val bgShadowPaint = Paint().apply {
        shader = backgroundGradient
    }

    private val detailsPaint = Paint().apply {
        color = context.getColor(R.color.mark_color)
        strokeWidth = 2f
    }

    private val textPaint by lazy {
        Paint().apply {
            color = ThemeResources.getRadioWheelTextColor(context)
            isAntiAlias = true
            textSize = FONT_SIZE * density
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(TEXT_FONT_L, Typeface.NORMAL)
        }
    }

    /**
     * Formats labels with no fraction digits and at least two integer digits, so a mark frequency
     * of 88000 is drawn as "88".
     */
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 0
        minimumIntegerDigits = 2
    }

    private val bgIconPaint by lazy {
        Paint().apply {
            color = ThemeResources.getRadioWheelBackground(context)
        }
    }

    private val gestureDetector by lazy {
        GestureDetector(context, this)
    }

    private val flingController: FlingController by lazy {
        FlingController(context, scrollListener, viewModel)
    }

    internal val viewModel = RadioWheelViewModel()
    internal var frequencyChangedListener: FrequencyChangedListener? = null
    fun setFrequencyListener(listener: FrequencyChangedListener?) { frequencyChangedListener = listener }
    /**
     * Callbacks from FlingController. onScrollChanged routes through the overridden scrollBy so
     * the wrap-around applies to flings as well.
     */
    private val scrollListener = object : ScrollChangedListener {
        override fun onScrollStarted() {
            if (Logger.DEBUG) Log.d(TAG, "onScrollStarted() called")
            frequencyChangedListener?.takeIf { shouldCallListener }?.onScrollStarted()
        }

        override fun onScrollFinished() {
            if (Logger.DEBUG) Log.d(TAG, "onScrollFinished() called")

            // If the fling stopped between marks, a second corrective scroll of error pixels is
            // started, and this callback runs again when it ends. Only an exact landing settles
            // the frequency.
            val error = viewModel.calculateError(scrollX)

            if (error != 0) {
                flingController.startScrollTo(error)
            } else {
                callFrequencyListenerIfNeeded()
            }

            invalidate()
        }

        override fun onScrollChanged(distanceX: Int) {
            this@RadioWheelView.scrollBy(distanceX, 0)
        }
    }

    /**
     * Posted from every onDraw, so onFrequencyScrolled is called once per drawn frame, whether or
     * not the wheel is moving.
     */
    private val frequencyScrollerRunnable = object : Runnable {
        override fun run() {
            frequencyChangedListener?.onFrequencyScrolled(viewModel.currentFrequency)
        }
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        favAnimArray = ThemeResources.getRadioWheelFavAnimationResource(context)
        stationAnimArray = ThemeResources.getRadioWheelStationAnimationResource(context)
    }

    /**
     * Takes the width from the parent spec as is and forces the height to HEIGHT_DP whatever the
     * spec says. At density 2 the height is 184 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewHeight = (HEIGHT_DP * density).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), viewHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewModel.onWidthChanged(w)

        lineHeight = (LINE_HEIGHT_DP * density).toInt()
        iconBase = (ICON_BASE_DP * density).toInt()
        // Integer percent of the view height. At 100 the arrow spans the full height, so h = 184
        // gives 184.
        arrowHeight = (ARROW_HEIGHT_PERCENT * h) / 100
        arrowWidth = (ARROW_WIDTH_DP * density).toInt()

        // 5% of the arrow height, truncated: 184 gives 9.
        val arrowTipHeight = (arrowHeight * ARROW_TIP_HEIGHT_PERCENT).toInt()

        setArrowScale(1f)

        // Starts at the tip, steps right and down to the shoulder, then down, across the full
        // width and back up. Closing it gives a pointed bar arrowWidth wide.
        arrowPath = Path().apply {
            rLineTo(arrowWidth / 2f, arrowTipHeight.toFloat())
            rLineTo(0f, (arrowHeight - arrowTipHeight).toFloat())
            rLineTo((-arrowWidth).toFloat(), 0f)
            rLineTo(0f, (-arrowHeight + arrowTipHeight).toFloat())
            close()
        }

        // Same outline as arrowPath plus one extra step ending at (-arrowWidth/6, 0). From there
        // the close runs flat to the tip.
        arrowShadowPath = Path().apply {
            rLineTo(arrowWidth / 2f, arrowTipHeight.toFloat())
            rLineTo(0f, (arrowHeight - arrowTipHeight).toFloat())
            rLineTo((-arrowWidth).toFloat(), 0f)
            rLineTo(0f, (-arrowHeight + arrowTipHeight).toFloat())
            rLineTo(arrowWidth / 3f, (-arrowTipHeight).toFloat())

            close()
        }

        backgroundGradient = LinearGradient(0f, h / 2f, w / 1.5f, h / 2f, context.getColor(R.color.background_gradient_start_color),
            context.getColor(R.color.background_gradient_end_color), Shader.TileMode.CLAMP)

        // The points are (0,0), (0,h/5), (w/4,h/15) and (w/2-arrowWidth/2,0). The shape hangs
        // below its origin and thins towards the arrow.
        arcPathLeft = Path().apply {
            val arrowDx = w / 4f - arrowWidth / 2f
            rLineTo(0f, h / 5f)
            rLineTo(w / 4f, -h * 2 / 5f / 3f)
            rLineTo(arrowDx, -h / 5f / 3f)

            close()
        }

        // Mirror image of arcPathLeft. It runs from the arrow's right edge to the screen's right
        // edge and is thickest at the right.
        arcPathRight = Path().apply {
            rLineTo(w / 2f - arrowWidth / 2f, 0f)
            rLineTo(0f, h / 5f)
            rLineTo(-w / 4f, -h * 2 / 5f / 3f)
            rLineTo(arrowWidth / 2f - w / 4f, -h / 5f / 3f)

            close()
        }

        // Restores the previous scroll position after a resize. With scrollX 0 and currentX 300,
        // this scrolls by 300.
        if (viewModel.currentX > 0) {
            val position = scrollX % viewModel.maxScroll
            scrollBy(viewModel.currentX - position, 0)
        }

        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        // Unlabelled marks go first, then the wedges, then the labelled marks, so labels and their
        // lines sit above the wedges.
        drawMarks(canvas, false)

        canvas.save()
        // Adding scrollX cancels the scroll offset, so the wedges, arrow and shade stay fixed on
        // screen while the marks move.
        canvas.translate(scrollX.toFloat(), 0f)
        // Places the wedges' top edge at the top of the mark lines (baseY - lineHeight).
        canvas.translate(0f, (height - lineHeight - 1).toFloat())
        canvas.drawPath(arcPathLeft!!, bgIconPaint)
        // Shifts the origin to the arrow's right edge, width/2 + arrowWidth/2, where arcPathRight
        // begins.
        canvas.translate((width / 2 + arrowWidth / 2).toFloat(), 0f)
        canvas.drawPath(arcPathRight!!, bgIconPaint)
        canvas.restore()

        drawMarks(canvas, true)

        canvas.save()
        canvas.translate(scrollX.toFloat(), 0f)
        canvas.translate(width / 2f, (height - arrowHeight).toFloat())

        canvas.save()
        // The shadow is clipped to the unscaled arrow outline and shifted 2dp right, so only a
        // sliver inside the arrow shows.
        canvas.clipPath(arrowPath!!)
        canvas.translate(2 * density, 0f)
        arrowShadowPaint.alpha = arrowAlpha
        arrowShadowPath!!.transform(arrowScaleMatrix, arrowShadowPathScaled)
        canvas.drawPath(arrowShadowPathScaled, arrowShadowPaint)
        canvas.restore()

        arrowPaint.alpha = arrowAlpha
        arrowPath!!.transform(arrowScaleMatrix, arrowPathScaled)
        canvas.drawPath(arrowPathScaled, arrowPaint)
        canvas.restore()

        canvas.save()
        bgShadowPaint.shader = bottomGradient
        canvas.translate(scrollX.toFloat(), height.toFloat() - VERTICAL_SHADOW_DP * density)
        canvas.drawRect(0f, 0f, width.toFloat(), VERTICAL_SHADOW_DP * density, bgShadowPaint)
        canvas.restore()

        post(frequencyScrollerRunnable)
    }

    /**
     * Called twice per frame. With drawNumbers false it draws marks whose frequency is not a
     * multiple of 1000; with true it draws only the labelled ones.
     */
    private fun drawMarks(canvas: Canvas, drawNumbers: Boolean) {
        val distance = viewModel.distanceBetweenMarks.takeIf { it > 0 } ?: return
        val starterMark = viewModel.currentMark

        var nextMarkLeft: Int
        var nextMarkRight: Int

        var xLeftAdditional: Float = 0f
        var xRightAdditional: Float = 0f
        val width = width
        // Half the width, rounded down to whole mark distances by integer division. With width
        // 1080 and distance 40, 1080/40 = 27, /2 = 13, times 40 gives 520.
        val startOffset = viewModel.currentX + width / distance / 2 * distance
        val endOffset = viewModel.currentX + width + distance * 2
        val height = height
        val startBase = startOffset + viewModel.offset

        detailsPaint.shader = null
        detailsPaint.color = context.getColor(R.color.mark_color)

        // Marks are drawn in pairs outwards from the centre until the right side passes the end offset
        var seqNum = 0
        // Each step is at least distance/5, which is above zero, so xRightAdditional always grows
        // and the loop ends.
        while (xRightAdditional + startBase <= endOffset) {
            nextMarkLeft = starterMark - seqNum
            nextMarkRight = starterMark + seqNum

            val leftFreq = viewModel.getFrequencyFromMark(nextMarkLeft)
            val rightFreq = viewModel.getFrequencyFromMark(nextMarkRight)

            val drawLeft = leftFreq % 1000 == 0
            val drawRight = rightFreq % 1000 == 0

            // True exactly when drawNumbers equals drawLeft, so each mark is drawn in only one of
            // the two passes.
            if (!drawNumbers && !drawLeft || drawNumbers && drawLeft) {
                drawMark(canvas, startBase.toFloat(), -xLeftAdditional, height.toFloat(), lineHeight.toFloat(), nextMarkLeft)
            }

            if (!drawNumbers && !drawRight || drawNumbers && drawRight) {
                drawMark(canvas, startBase.toFloat(), xRightAdditional, height.toFloat(), lineHeight.toFloat(), nextMarkRight)
            }

            seqNum++
            val newValues = getNextStepValues(seqNum)
            xLeftAdditional += newValues.first
            xRightAdditional += newValues.second
        }
    }

    /**
     * Returns the gaps to the next left and right marks. Gaps shrink as seqNum grows and are
     * skewed by the scroll phase. For distance 40 and scrollX % 40 = 22: sizeDiv ≈ 3.64 and
     * scrollDiv = 2. At seqNum 1 the left gap is 40-2-1.82 ≈ 36.18, and the right gap 40.18 is
     * clamped to 40.
     */
    private fun getNextStepValues(seqNum: Int): Pair<Float, Float> {
        val distance = viewModel.distanceBetweenMarks.takeIf { it > 0 } ?: return Pair(0f, 0f)
        val scrollDiv = Math.abs(scrollX % distance) / STEP_SIZE_REDUCTION_FACTOR
        val sizeDiv = distance.toDouble() / STEP_SIZE_REDUCTION_FACTOR
        val baseStep = distance - sizeDiv * (seqNum - 1)
        val xLeftNextStep = fixNextStep(baseStep - scrollDiv - sizeDiv / 2)
        val xRightNextStep = fixNextStep(baseStep + scrollDiv - sizeDiv / 2)
        return Pair(xLeftNextStep.toFloat(), xRightNextStep.toFloat())
    }

    private fun drawMark(canvas: Canvas, factorX: Float, x: Float, baseY: Float, lineHeight: Float, position: Int) {
        val distance = viewModel.distanceBetweenMarks.takeIf { it > 0 } ?: return
        val freq = viewModel.getFrequencyFromMark(position)
        val isFreq = freq % 1000 == 0
        val markOffset = viewModel.middleMarkOffset
        // Same centre-mark formula as getFrequencyFromTap. A mark equal to it measures its offset
        // from the scroll phase alone.
        val starterMark = viewModel.currentMark - markOffset + width / distance / 2

        if (isFreq) {
            val positionOffset = scrollX % distance
            val offset = if (position == starterMark) positionOffset else Math.abs(x - positionOffset).toInt()

            // Label opacity grows with distance from the centre, capped at 255. For distance 40,
            // offset 0 gives 0, offset 200 gives 127, and offset 400 or more gives 255.
            val alpha = Math.abs(offset) * ARROW_MAX_ALPHA / (distance * 10)

            textPaint.alpha = if (alpha > ARROW_MAX_ALPHA) ARROW_MAX_ALPHA else alpha
            // Draws the label near the top. With height 184 and lineHeight 144, (184+144)/15 ≈
            // 21.9 px.
            canvas.drawText(numberFormat.format(freq / 1000f), factorX + x, (baseY + lineHeight) / 15f, textPaint)
        }

        // Unlabelled tick opacity falls linearly from 255 as the offset grows, then is clamped to
        // [77, 179]. For distance 40, offset 0 gives 255 (clamped to 179), offset 140 gives 128,
        // and offset 200 gives 73 (clamped to 77).
        fun calculateAlpha(): Int {
            val positionOffset = scrollX % distance
            val offset = if (position == starterMark) positionOffset else Math.abs(x - positionOffset).toInt()

            val alpha = -Math.abs(offset) * ARROW_MAX_ALPHA / (distance * 7) + ARROW_MAX_ALPHA

            return when {
                alpha > DIVIDER_MAX_ALPHA -> DIVIDER_MAX_ALPHA
                alpha < DIVIDER_MIN_ALPHA -> DIVIDER_MIN_ALPHA
                else -> alpha
            }
        }

        detailsPaint.alpha = if (isFreq) DIVIDER_MAX_ALPHA else calculateAlpha()

        canvas.drawLine(factorX + x, baseY, factorX + x, baseY - lineHeight, detailsPaint)

        val station = viewModel.getStation(freq)

        // A mark away from the centre resets its frame to 0, so the anchor animation can replay
        // when the mark returns. At the centre, the icon is skipped once the frame index reaches
        // favAnimArray's size.
        station?.let {
            if (x != 0f) {
                station.animationFrame = 0
            }

            if (x == 0f && station.animationFrame >= (favAnimArray?.size ?: 0)) return

            canvas.save()
            // The icon is centred iconBase plus lineHeight/13 above the bottom, over a filled
            // circle of radius lineHeight/13.
            canvas.translate(factorX + x, height - iconBase - lineHeight / 13f)
            val bitmapArray = if (station.station.isFavorite) favAnimArray else stationAnimArray
            canvas.drawCircle(0f, 0f, lineHeight / 13f, bgIconPaint)
            bitmapArray?.get(station.animationFrame)?.let { bitmap ->
                canvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, detailsPaint)
                canvas.restore()
            }
        }
    }

    /**
     * Clamps a gap to [distance/5, distance]; for distance 40 that is [8, 40].
     */
    private fun fixNextStep(nextStep: Double): Double {
        val distance = viewModel.distanceBetweenMarks.toDouble()
        return min(distance, max(nextStep, distance / 5))
    }

    /**
     * Plays frames 1 to 6 linearly over 200 ms, redrawing at each step. Whether it ends or is
     * cancelled, the frame is left at 6.
     */
    private fun animateAnchor(currFreq: Int) {
        val station = viewModel.getStation(currFreq)
        station?.let {
            val animator = ValueAnimator.ofInt(1, 2, 3, 4, 5, 6)
            val animationDurationMillis = 200L
            animator.duration = animationDurationMillis
            animator.addUpdateListener { animation ->
                station.animationFrame = animation.animatedValue as Int
                invalidate()
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    station.animationFrame = 6
                }

                override fun onAnimationCancel(animation: Animator) {
                    station.animationFrame = 6
                }
            })
            animator.interpolator = LinearInterpolator()
            animator.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Also repeated on every touch event in onTouchEvent, so the parent does not take
        // horizontal drags away from the wheel.
        parent.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * Repeats init's loading so that later ThemeResources results take effect on the next draw.
     */
    fun updateAnchors() {
        favAnimArray = ThemeResources.getRadioWheelFavAnimationResource(context)
        stationAnimArray = ThemeResources.getRadioWheelStationAnimationResource(context)
        invalidate()
    }

    fun addStation(station: RadioStation) {
        viewModel.add(station)
        invalidate()
    }

    fun removeStation(station: RadioStation) {
        viewModel.remove(station)
        invalidate()
    }

    fun clearStationList() {
        viewModel.clear()
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)

        val handled = gestureDetector.onTouchEvent(event)
        // While a fling is still running, the snap is left to scrollListener.onScrollFinished.
        // shouldCallListener is set only after this block, so a release needing no snap calls
        // callFrequencyListenerIfNeeded with the flag as left by earlier events.
        if (event.action == MotionEvent.ACTION_UP) {
            if (!flingController.isRunning) {
                val error = viewModel.calculateError(scrollX)

                if (error != 0) {
                    isScrolling = true
                    flingController.startScrollTo(error)
                } else {
                    callFrequencyListenerIfNeeded()
                }

                invalidate()
            }
            shouldCallListener = true
        }
        return handled
    }

    /**
     * Stops any fling so a touch grabs the wheel. Returning true makes the down event count as
     * handled, so the rest of the gesture reaches this view.
     */
    override fun onDown(e: MotionEvent): Boolean {
        flingController.stopFling()

        return true
    }

    /**
     * Uses only horizontal velocity (pixels per second) above 500. Slower flings return false and
     * get the release snap in onTouchEvent.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return if (abs(velocityX) > THRESHOLD_FLING_VELOCITY) {
            flingController.startFling(velocityX, scrollX, width)
            true
        } else false
    }

    override fun onLongPress(e: MotionEvent) {}

    /**
     * distanceX is positive when the finger moves left. Each event is truncated to whole pixels,
     * and every event restarts the arrow fade.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        scrollBy(distanceX.toInt(), 0)
        fadeArrow()
        return true
    }

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val x = e.x.toInt()

        val freq = getFrequencyFromTap(x)

        // INVALID_FREQUENCY means there are no marks yet, so the tap is not consumed.
        if (freq == RadioWheelViewModel.INVALID_FREQUENCY) {
            return false
        }

        goToFreq(viewModel.getMagneticFreq(freq, 2))

        return true
    }

    /**
     * Repeats drawMarks's step sequence to turn a tap position into a mark count from the centre.
     * For a tap 100 px right with gaps 40, 40, 38: the offset after two steps is 80, after three
     * about 118, so the result is centerMark + 3. Left taps yield a negative count.
     */
    private fun getFrequencyFromTap(tapX: Int): Int {
        val distance = viewModel.distanceBetweenMarks.takeIf { it > 0 } ?: return RadioWheelViewModel.INVALID_FREQUENCY
        val centerMark = viewModel.currentMark - viewModel.middleMarkOffset + width / distance / 2

        var seqNum = 0

        var xLeftAdditional = 0.0
        var xRightAdditional = 0.0
        val xCenterPoint = width / 2
        val x = tapX - xCenterPoint
        val startOffset = viewModel.currentX + width / distance / 2 * distance
        val endOffset = xCenterPoint + startOffset + distance * 2
        val startBase = startOffset + viewModel.offset

        // Walks outwards from the centre mark until the tap position is reached; left taps give a negative step count
        while (startBase + xRightAdditional <= endOffset && (x < 0 || xRightAdditional.toInt() < x)) {
            if (-xLeftAdditional.toInt() <= x && x <= 0) {
                seqNum = -seqNum
                break
            }

            seqNum++
            val newValues = getNextStepValues(seqNum)
            xLeftAdditional += newValues.first
            xRightAdditional += newValues.second
        }

        return viewModel.getFrequencyFromMark(centerMark + seqNum)
    }

    fun goToFreq(newFreq: Int) {
        val currentFrequency = viewModel.currentFrequency

        if (Logger.DEBUG) Log.d(TAG, "goToFrequency() called with: newFreq = [$newFreq], currentFrequency [$currentFrequency]")

        // A known, different frequency is reached by an animated scroll. Otherwise the value is
        // set directly and the station's frame is set to 6, so no anchor animation plays and no
        // listener is called.
        if (currentFrequency > 0 && newFreq != currentFrequency) {
            flingController.startScrollToFreq(newFreq)
            fadeArrow()
        } else {
            viewModel.setFrequency(newFreq)
            viewModel.getStation(newFreq)?.animationFrame = 6
        }
    }

    /**
     * Jumps without animation to the position the view model computes for the new limits.
     */
    fun setFreqLimits(min: Int, max: Int) {
        viewModel.setFreqLimits(min, max)
        scrollTo(viewModel.currentX, 0)
        invalidate()
    }

    /**
     * Wraps scrollX into [0, maxScroll). With maxScroll 4000: 3990 + 30 gives 20, and 10 - 30
     * gives 3980. The view model always receives the wrapped value.
     */
    override fun scrollBy(x: Int, y: Int) {
        val scrollX = this.scrollX + x
        if (scrollX < 0) {
            scrollTo(viewModel.maxScroll + scrollX, 0)
        } else {
            scrollTo(scrollX % viewModel.maxScroll, 0)
        }
        viewModel.onScroll(this.scrollX)
    }

    /**
     * Always plays the anchor animation and fades the arrow back in. The listener is notified only
     * while shouldCallListener is set, and clearing it limits notification to once per release.
     * isScrolling is reset either way.
     */
    internal fun callFrequencyListenerIfNeeded() {
        animateAnchor(viewModel.currentFrequency)
        fadeInArrow()

        frequencyChangedListener?.takeIf { shouldCallListener }?.let {
            val type = if (isScrolling) 4 else 5
            CheckinMethods.seekTune("t", type)
            it.onFrequencyChanged(viewModel.currentFrequency)
            shouldCallListener = false
        }

        isScrolling = false
    }

    /**
     * Maps alpha 150..255 linearly to a horizontal scale of 0.8..1.0. Alpha 202 gives about 0.899.
     */
    private fun updateArrowScale() {
        val scale = (arrowAlpha - ARROW_FADED_ALPHA).toFloat() / (ARROW_MAX_ALPHA - ARROW_FADED_ALPHA).toFloat() * (0.2f) + 0.8f
        setArrowScale(scale)
    }

    private fun setArrowScale(scale: Float) {
        // Scales x only, about the arrow tip at the origin, so the arrow narrows without getting
        // shorter.
        arrowScaleMatrix.setScale(scale, 1f, 0f, 0f)
    }

    private fun fadeArrow() {
        animArrowAlpha(ARROW_FADED_ALPHA)
    }

    private fun fadeInArrow() {
        animArrowAlpha(ARROW_MAX_ALPHA)
    }

    private fun animArrowAlpha(endAlpha: Int) {
        // Cancelling runs onAnimationCancel, which jumps arrowAlpha to the old target before the
        // new animator reads it as its start value.
        arrowAlphaAnimator?.cancel()
        val animator = ValueAnimator.ofInt(arrowAlpha, endAlpha)
        val durationMillis = 300L
        animator.duration = durationMillis
        animator.addUpdateListener { animation ->
            arrowAlpha = animation.animatedValue as Int
            updateArrowScale()
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                arrowAlpha = endAlpha
                updateArrowScale()
                arrowAlphaAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                arrowAlpha = endAlpha
                updateArrowScale()
                arrowAlphaAnimator = null
            }
        })
        // Fading out accelerates and fading in decelerates, each over 300 ms.
        animator.interpolator = if (arrowAlpha > endAlpha) AccelerateInterpolator() else DecelerateInterpolator()
        animator.start()
        arrowAlphaAnimator = animator
    }

    /**
     * onFrequencyChanged and onScrollStarted are gated by shouldCallListener. onFrequencyScrolled
     * is called after every drawn frame.
     */
    interface FrequencyChangedListener {
        fun onFrequencyChanged(newFreq: Int)
        fun onFrequencyScrolled(scrollFreq: Int)
        fun onScrollStarted()
    }

    companion object {
        internal val TAG = Logger.getTag()

        /**
         * DP values are multiplied by display density. Alpha values use the 0..255 range, and
         * THRESHOLD_FLING_VELOCITY is in pixels per second.
         */
        private const val TEXT_FONT_L = "sans-serif-condensed"
        private const val FONT_SIZE = 12
        private const val LINE_HEIGHT_DP = 72
        private const val VERTICAL_SHADOW_DP = 6
        private const val ICON_BASE_DP = 18
        private const val HEIGHT_DP: Short = 92
        private const val ARROW_HEIGHT_PERCENT: Short = 100
        private const val ARROW_TIP_HEIGHT_PERCENT = 0.05f
        private const val ARROW_WIDTH_DP: Short = 5
        private const val ARROW_MAX_ALPHA = 255
        private const val ARROW_FADED_ALPHA = 150
        private const val STEP_SIZE_REDUCTION_FACTOR = 11.0
        private const val DIVIDER_MAX_ALPHA = 179
        private const val DIVIDER_MIN_ALPHA = 77
        private const val THRESHOLD_FLING_VELOCITY = 500
    }
}
