package com.motorola.fmplayer.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.fmplayer.R;
import com.motorola.fmplayer.utils.ThemeResources;

import java.text.NumberFormat;
import java.util.List;

/**
 * Round time picker that draws the TIME_ARRAY entries around a circle, with an arrow that can be
 * tapped, dragged or stepped through accessibility actions.
 */
public class ClockView extends View implements GestureDetector.OnGestureListener {

    private static final String BUNDLE_SAVED_ANGLE_VALUE = "saved_timer_value";

    // how many degrees lie between two neighbouring numbers on the clock.
    private static final int ANGLE_STEP = 60;
    /**
     * Numbers sit at 30, 90, 150, ... degrees clockwise from the top, so a resting arrow angle is
     * always ANGLE_OFFSET plus a multiple of ANGLE_STEP.
     */
    private static final int ANGLE_OFFSET = ANGLE_STEP / 2;
    private static final int INNER_CIRCLE_RADIUS = 80;
    private static final int CENTER_MARK_RADIUS = 2;
    private static final int ARROW_CIRCLE_RADIUS = 20;
    private static final int ARROW_WIDTH = 1;
    private static final int TEXT_SIZE = 16;

    private int mInnerCircleRadius;
    private float mDensity;
    private Paint mArrowPaint;
    private Paint mClockTextPaint;
    private Paint mClockCircleTextPaint;
    /**
     * Starts on the first number, so getCurrentTime() is valid before any touch.
     */
    private int mRotation = ANGLE_OFFSET;
    private GestureDetector mGestureDetector;
    private ValueAnimator mAngleAnimator;
    private final Rect mTextBounds = new Rect();
    private ClockTimeChangedListener mListener;
    private boolean isScrolling = false;

    private int[] TIME_ARRAY;

    public ClockView(Context context) {
        super(context);
        init();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt(BUNDLE_SAVED_ANGLE_VALUE, mRotation);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // Snaps and animates to the nearest number in case the saved value was taken mid-drag.
            mRotation = bundle.getInt(BUNDLE_SAVED_ANGLE_VALUE);
            goToAngle(mRotation);
            state = bundle.getParcelable("superState");
        }
        if (mListener != null) {
            mListener.onClockTimeChanged(getTimeFromRotation(mRotation));
        }
        contentDescriptionChanged();
        super.onRestoreInstanceState(state);
    }

    private void init() {
        final Context context = getContext();
        mGestureDetector = new GestureDetector(context, this);
        mDensity = getResources().getDisplayMetrics().density;
        mArrowPaint = new Paint();
        mArrowPaint.setColor(ThemeResources.INSTANCE.getClockArrowColor(context));
        mArrowPaint.setAntiAlias(true);

        mClockTextPaint = new Paint();
        Typeface typefaceNumber = Typeface.create("sans-serif", Typeface.NORMAL);
        mClockTextPaint.setTypeface(typefaceNumber);
        int color = ThemeResources.getResourceFromTheme(context, R.attr.unselected_time_color);
        mClockTextPaint.setColor(color);
        mClockTextPaint.setAlpha(222);
        mClockTextPaint.setTextSize(TEXT_SIZE * mDensity);
        mClockTextPaint.setTextAlign(Paint.Align.CENTER);
        mClockTextPaint.setAntiAlias(true);

        mClockCircleTextPaint = new Paint();
        Typeface typefaceCircleNumber = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        mClockCircleTextPaint.setTypeface(typefaceCircleNumber);
        mClockCircleTextPaint.setColor(Color.WHITE);
        mClockCircleTextPaint.setTextSize(TEXT_SIZE * mDensity);
        mClockCircleTextPaint.setTextAlign(Paint.Align.CENTER);
        mClockCircleTextPaint.setAntiAlias(true);

        TIME_ARRAY = getResources().getIntArray(R.array.clock_times);
        contentDescriptionChanged();
    }

    public void setTimeChangedListener(ClockTimeChangedListener listener) {
        mListener = listener;
    }

    /**
     * GestureDetector gives no scroll-end callback, so a drag is snapped to the nearest number
     * here, on ACTION_UP or ACTION_CANCEL.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isScrolling) {
                goToAngle(mRotation);
            }
            isScrolling = false;
        }
        // The result comes from onDown(), which returns true so that later scroll and tap events
        // are delivered.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always square, with the side taken from the smaller of the two measure specs.
        final int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Numbers sit at 40% of the width from the center, e.g. 500 px wide gives a radius of 200
        // px.
        mInnerCircleRadius = (w * INNER_CIRCLE_RADIUS / 200);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // save the canvas and translate it to the center of the view to make rest of the code
        // easier.
        canvas.save();
        canvas.translate(getWidth() / 2.0f, getHeight() / 2.0f);

        // rotate the canvas and format the text for each number in order to make them all point
        // towards the center.
        canvas.save();
        canvas.rotate(ANGLE_OFFSET);
        NumberFormat nf = NumberFormat.getNumberInstance();
        for (int i = 0; i < TIME_ARRAY.length; i++) {
            canvas.save();
            canvas.translate(0, -mInnerCircleRadius);
            // Cancels the total rotation applied so far (ANGLE_OFFSET + ANGLE_STEP * i), so each
            // number is drawn upright at its place on the circle.
            canvas.rotate(-ANGLE_OFFSET - ANGLE_STEP * i);
            drawTextCentred(canvas, mClockTextPaint, nf.format(TIME_ARRAY[i]));
            canvas.restore();
            // rotate the canvas to add the next number
            canvas.rotate(ANGLE_STEP);
        }
        // Always revert the effects that you apply to the canvas so that it doesn't affect the
        // view around it.
        // This restore matches the save before the for-loop. (needed for correct layout of texts)
        canvas.restore();

        // now let's focus on the clock arrows
        // We take the current rotation value and rotate the canvas with it to start drawing the
        // arrows on the right angle. This rotation doesn't affect the numbers since we reverted
        // previous changes after the for-loop with the call to restore().
        canvas.rotate(mRotation);
        // draws the main arrow line.
        canvas.drawRect(-ARROW_WIDTH * mDensity / 2, -mInnerCircleRadius, mDensity * ARROW_WIDTH
                / 2, 0, mArrowPaint);
        // draws the central circle point after the main arrow line so that it covers the line.
        canvas.drawCircle(0, 0, mDensity * CENTER_MARK_RADIUS, mClockTextPaint);

        // Draw the circle and text highlight only if the current angle is perfectly matching one
        // of the times in the clock. (angle offset by ANGLE_OFFSET)
        // Also don't show it when we are touching the screen.
        if (((mRotation - ANGLE_OFFSET) % ANGLE_STEP == 0) && !isScrolling) {
            canvas.save();
            // translate the canvas to the position where we should place the arrow circle
            canvas.translate(0, -mInnerCircleRadius);
            // draws the arrow circle, with its radius corrected if it would overlap other numbers.
            canvas.drawCircle(0, 0, getArrowCircleRadius(), mArrowPaint);

            // counter-rotate the canvas since we want the number inside of the arrow pointing
            // upwards instead of pointing towards the center of the screen.
            canvas.save();
            canvas.rotate(-mRotation);
            // draws the text inside of the arrow circle.
            drawTextCentred(canvas, mClockCircleTextPaint, nf.format(getCurrentTime()));
            canvas.restore();
            // this restore matches the save before the translate above.
            canvas.restore();
        }

        // LEAVE this restore outside of any if-statement or for-loop since it matches the
        // rotate + translate at the beginning of the method.
        // if you add an if statement around this, make sure to match the save with it.
        canvas.restore();
    }

    // centers the given text to the canvas position.
    public void drawTextCentred(Canvas canvas, Paint paint, String text) {
        // Text alignment handles the horizontal centering; the baseline is shifted by the bounds'
        // vertical center so the glyphs are centered on the origin.
        paint.getTextBounds(text, 0, text.length(), mTextBounds);
        canvas.drawText(text, 0, -mTextBounds.exactCenterY(), paint);
    }

    /**
     * The angle must be in [0, 360); integer division picks its sector, e.g. 150 / 60 = 2, so
     * angles reach indices 0 to 5 only.
     */
    private int getTimeFromRotation(int angle) {
        return TIME_ARRAY[angle / ANGLE_STEP];
    }

    public int getCurrentTime() {
        return getTimeFromRotation(mRotation);
    }

    // starts an animation that will bring the clock arrow to the time angle in the shortest
    // possible path.
    private void goToAngle(int angle) {
        // The target is first snapped onto a number; it is then compared with target + 360 and
        // target - 360 to find the shortest way round.
        angle = getNearestTimeAngle(angle);
        if (mAngleAnimator != null) {
            mAngleAnimator.cancel();
        }
        // if e.g current angle is 350 and touch it at 40, the shortest path will be to go
        // forwards to 400 instead of backwards to 40 and making a complete loop around the clock.
        if (Math.abs(mRotation - angle - 360) < Math.abs(mRotation - angle)
                && Math.abs(mRotation - angle - 360) < Math.abs(mRotation - angle + 360)) {
            // E.g. rotation 330 and target 30 gives 390, a 60 degree forward move instead of 300
            // degrees back.
            angle += 360;
            // if e.g. current angle is 20 and touch it at 300, the shortest path will be to
            // go backwards to -60 instead of forwards to 300 and making a complete loop around
            // the clock.
        } else if (Math.abs(mRotation - angle + 360) < Math.abs(mRotation - angle)
                && Math.abs(mRotation - angle + 360) < Math.abs(mRotation - angle - 360)) {
            // The target may now be outside [0, 360); validAngle() wraps each animation frame back
            // into range.
            angle -= 360;
        }
        // When already on the target, nothing animates; the listener is told of it at once.
        if (mRotation == angle) {
            if (mListener != null) {
                mListener.onClockTimeChanged(getCurrentTime());
            }
            return;
        }
        mAngleAnimator = ValueAnimator.ofInt(mRotation, angle);
        // keep a constant speed for the animation, indifferent of the animation distance
        // (short or long): speed_in_ms_per_degree * total_animation_angle
        mAngleAnimator.setDuration(800 * Math.abs(mRotation - angle) / 60);
        mAngleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int progress = (Integer) animation.getAnimatedValue();
                mRotation = validAngle(progress);
                invalidate();
            }
        });
        mAngleAnimator.addListener(new AnimatorListenerAdapter() {
            // false once the animation was canceled, so that the listener is not notified
            // (effect is the same as if the listener had been removed from the list of listeners
            // before the cancel() event occurred)
            private boolean callListener = true;

            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs after a cancel as well, so a cancelled animator is cleared here before
                // the next one is assigned.
                mAngleAnimator = null;
                contentDescriptionChanged();
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                if (mListener != null && callListener) {
                    mListener.onClockTimeChanged(getCurrentTime());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callListener = false;
            }
        });
        mAngleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAngleAnimator.start();
    }

    // keeps the angle in the 0 - 360 degree range.
    private int validAngle(int angle) {
        // Maps any angle above -360 into [0, 360), e.g. -60 gives 300, 0 gives 0 and 390 gives 30.
        angle = angle <= 0 ? angle + 360 : angle;
        return angle % 360;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap jumps straight to the new angle without animating, so a running snap animation is
        // stopped first.
        if (mAngleAnimator != null) {
            mAngleAnimator.cancel();
        }
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        int posNewX = (int) (e.getX() - centerX);
        int posNewY = (int) (e.getY() - centerY);
        int angle = getAngleFromPosition(posNewX, posNewY);
        // set the angle at perfect location (no offset) if the touch point is close to one of
        // the numbers. Also avoids the double-click at the center of the clock.
        angle = getNearestTimeAngle(angle);
        mRotation = angle;
        invalidate();
        contentDescriptionChanged();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        // when the user lifts the finger from a single click we judge that as the final confirmation
        // on the user's choice thus we send a notification a selection was made.
        if (mListener != null) {
            mListener.onClockTimeChanged(getCurrentTime());
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        isScrolling = true;
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        int posNewX = (int) (e2.getX() - centerX);
        int posNewY = (int) (e2.getY() - centerY);
        int angle = getAngleFromPosition(posNewX, posNewY);
        mRotation = angle;
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    // gets the angle in the clock representation where every number has an offset of ANGLE_OFFSET.
    // the final result depends on the ANGLE_STEP value within the view.
    public int getNearestTimeAngle(int angle) {
        // Floors to the start of the 60 degree sector and adds the offset, e.g. 100 gives 90 and
        // 359 gives 330. Inputs are expected to be non-negative.
        return ((angle / ANGLE_STEP) * ANGLE_STEP) + ANGLE_OFFSET;
    }

    // given a position in the view (with absolute container center as origin) returns
    // the clock angle for that position, measured clockwise from the top.
    private int getAngleFromPosition(int xOffSet, int yOffSet) {
        // Screen y grows downward, so it is negated to get a standard counter-clockwise angle from
        // the +x axis.
        int angleAngle = (int) Math.toDegrees(Math.atan2(-yOffSet, xOffSet));
        // Turns that into clockwise from the top: a touch straight above (90) gives 0 and one to
        // the right (0) gives 90. The result is always 0 to 359.
        return (450 - angleAngle) % 360;
    }

    // gets the radius for the arrow circle. Corrects the size if it would be overlapping with a
    // number.
    private float getArrowCircleRadius() {
        final float radius = ARROW_CIRCLE_RADIUS * mDensity;
        // The gap between the number circle and the edge is 10% of the width, e.g. 50 px at 500
        // px; a 20 dp radius at density 3 (60 px) is clamped to 50.
        if (getWidth() / 2 - mInnerCircleRadius > radius) {
            return radius;
        }
        return getWidth() / 2f - mInnerCircleRadius;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean result = super.dispatchPopulateAccessibilityEvent(event);
        // Window state changes are always reported as handled, whatever super returned.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return true;
        }
        return result;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(getClass().getName());
        event.setPackageName(getContext().getPackageName());
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        List<CharSequence> contentDescription = event.getText();
        contentDescription.add(getAccessibilityText());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (super.performAccessibilityAction(action, arguments)) {
            return true;
        }
        int direction = 0;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            direction = 1;
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            direction = -1;
        }
        if (direction != 0) {
            if (mAngleAnimator != null) {
                mAngleAnimator.cancel();
            }
            // One step moves to the next or previous number and wraps, e.g. 330 + 60 gives 30. The
            // listener is told right away, with no animation.
            int newRotation = mRotation + ANGLE_STEP * direction;
            mRotation = validAngle(newRotation);
            contentDescriptionChanged();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            invalidate();
            if (mListener != null) {
                mListener.onClockTimeChanged(getCurrentTime());
            }
            return true;
        }
        return false;
    }

    private void contentDescriptionChanged() {
        setContentDescription(getAccessibilityText());
    }

    private String getAccessibilityText() {
        String templateString =
                getContext().getString(R.string.clock_time_desc);
        return String.format(templateString, getCurrentTime());
    }

    public interface ClockTimeChangedListener {
        /**
         * Receives the TIME_ARRAY entry for the selected position.
         */
        void onClockTimeChanged(int minutes);
    }
}
