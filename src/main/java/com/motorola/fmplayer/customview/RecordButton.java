/*
 * Shows a record control that swaps between a not-recording view and a recording view whose timer
 * text counts up once a second. The timer's natural width is read once, on the first global
 * layout; until then setRecording only stores its arguments, and onGlobalLayout replays them.
 * Width changes run as one ValueAnimator at a time, and while it runs setRecording and
 * toggleRecording return without effect. A main-looper Handler reposts the post Runnable every
 * 1000 ms, and each path that starts it first removes any pending tick so only one chain runs.
 */
package com.motorola.fmplayer.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.fmplayer.R;

import java.util.concurrent.TimeUnit;

public class RecordButton extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private TextView mTextView;
    private static final int ANIM_DURATION = 300;

    private View mNotRecordingView;
    private View mRecordingView;

    /**
     * Elapsed seconds shown by the timer; toggleRecording resets it to 0 and each tick adds one.
     */
    private int mTimeSeconds;
    private boolean mIsRecording;
    /**
     * Stays 0 until the first global layout, and that 0 is what makes setRecording defer its work.
     */
    private int mTextWidth;
    /**
     * Set once the count reaches an hour; it adds SPACE_FOR_EXTRA_DIGITS raw pixels to the timer
     * width to fit the extra field.
     */
    private boolean mExtraDigits;
    private Handler mHandler;

    private static final int SPACE_FOR_EXTRA_DIGITS = 65;
    /**
     * Non-null only while a width animation runs; each animation's end listener clears it.
     */
    private ValueAnimator mValueAnimator;

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.record_button_layout, this);
        mNotRecordingView = findViewById(R.id.ll_not_recording);
        mRecordingView = findViewById(R.id.ll_recording);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeIn.setDuration(ANIM_DURATION);
        fadeOut.setDuration(ANIM_DURATION);
        mTextView = findViewById(R.id.tv_recording_timer);
        mTextView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        // With this starting state, a toggleRecording call made before any setRecording takes the
        // stopping branch.
        mNotRecordingView.setVisibility(GONE);
        mRecordingView.setVisibility(VISIBLE);
    }

    public void removeHandlerCallbacks() {
        mHandler.removeCallbacks(post);
    }

    @Override
    public void onGlobalLayout() {
        mTextWidth = mTextView.getWidth();
        // Removing the listener means the width is captured only once; later layouts keep the
        // first value.
        mTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The deferred call is replayed with the recording state it was given.
        setRecording(mTimeSeconds, mIsRecording);
    }

    public void setRecording(int timeSeconds, boolean isRecording) {

        // An animation is on-going
        if (mValueAnimator != null) {
            // The call is dropped, not queued, so its state is lost if an animation is running.
            return;
        }
        if (mTextWidth == 0) {
            // Defer animation to ON_GLOBAL_LAYOUT
            mTimeSeconds = timeSeconds < 0 ? mTimeSeconds : timeSeconds;
            mIsRecording = isRecording;
            return;
        }

        if (isRecording) {
            mTimeSeconds = timeSeconds < 0 ? mTimeSeconds : timeSeconds;
            // getFormattedTime runs before mExtraDigits is read, so at 3600 seconds the flag is
            // already set and the width becomes mTextWidth + 65.
            mTextView.setText(getFormattedTime());
            ViewGroup.LayoutParams lp = mTextView.getLayoutParams();
            if (mExtraDigits) {
                lp.width = mTextWidth + SPACE_FOR_EXTRA_DIGITS;
            } else {
                lp.width = mTextWidth;
            }
            mTextView.setLayoutParams(lp);
            mRecordingView.setVisibility(VISIBLE);
            mNotRecordingView.setVisibility(GONE);
            // Removing the pending tick before posting keeps a single one-second chain; without
            // it, each call would add another chain and the count would speed up.
            mHandler.removeCallbacks(post);
            postHandler();
        } else {
            mRecordingView.setVisibility(GONE);
            mNotRecordingView.setVisibility(VISIBLE);
            // Clearing the flag lets the next hour boundary widen the text again.
            mExtraDigits = false;
            mHandler.removeCallbacks(post);
        }
    }

    public void toggleRecording() {
        if (mValueAnimator != null) {
            return;
        }
        // A GONE recording view means idle, so this starts a fresh count at 0 and grows the timer
        // from width 0 to mTextWidth.
        if (mRecordingView.getVisibility() == GONE) {
            mRecordingView.setVisibility(VISIBLE);
            mNotRecordingView.setVisibility(GONE);
            mTimeSeconds = 0;
            mTextView.setText(getFormattedTime());
            mValueAnimator = ValueAnimator.ofInt(0, mTextWidth).setDuration(ANIM_DURATION);
            mValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mValueAnimator = null;
                    mHandler.removeCallbacks(post);
                    // Ticking starts only after the grow animation finishes, and the view is
                    // re-enabled at that point.
                    postHandler();
                    setEnabled(true);
                }
            });
        } else {
            removeHandlerCallbacks();
            // The shrink starts from the width actually shown, including the extra space when the
            // hour field is present.
            int endWidth = mTextWidth;
            if (mExtraDigits) {
                endWidth += SPACE_FOR_EXTRA_DIGITS;
            }
            mExtraDigits = false;
            mValueAnimator = ValueAnimator.ofInt(endWidth, 0).setDuration(ANIM_DURATION);
            mValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mValueAnimator = null;
                    mRecordingView.setVisibility(GONE);
                    mNotRecordingView.setVisibility(VISIBLE);
                    setEnabled(true);
                }
            });
        }
        // Both branches share this update listener, which writes each animated value into the same
        // LayoutParams object.
        final ViewGroup.LayoutParams lp = mTextView.getLayoutParams();
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.width = (Integer) animation.getAnimatedValue();
                mTextView.setLayoutParams(lp);
                mTextView.invalidate();
            }
        });

        mValueAnimator.start();
    }

    private void animateForExtraDigits() {
        // If another width animation is running, it is jumped to its end and this widening is
        // skipped, while mExtraDigits stays true.
        if (mValueAnimator != null) {
            mValueAnimator.end();
            return;
        }
        int startWidth = mTextWidth;
        int endWidth = mTextWidth + SPACE_FOR_EXTRA_DIGITS;
        final ViewGroup.LayoutParams lp = mTextView.getLayoutParams();

        mValueAnimator = ValueAnimator.ofInt(startWidth, endWidth).setDuration(ANIM_DURATION);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.width = (Integer) animation.getAnimatedValue();
                mTextView.setLayoutParams(lp);
                mTextView.invalidate();
            }
        });
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mValueAnimator = null;
            }
        });
        mValueAnimator.start();
    }

    private String getFormattedTime() {
        String formattedTime;
        // Multiplying by 1000L keeps the math in long. For example, 3725 s gives hours 1, minutes
        // 62 - 60 = 2 and seconds 3725 - 3720 = 5.
        long millis = mTimeSeconds * 1000L;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours > 0) {
            formattedTime = String.format(getContext().getString(R.string.recording_hours_minutes_seconds), hours, minutes, seconds);
            // Side effect: the first value of an hour or more sets the flag and starts the
            // widening animation.
            if (!mExtraDigits) {
                mExtraDigits = true;
                animateForExtraDigits();
            }
        } else {
            formattedTime = String.format(getContext().getString(R.string.recording_minutes_seconds), minutes, seconds);
        }
        return formattedTime;
    }

    Runnable post = new Runnable() {
        public void run() {
            // Once the timer text is GONE, the Runnable neither counts nor reposts, so the chain
            // stops by itself.
            if (mTextView.getVisibility() != View.GONE) {
                mTimeSeconds++;
                mTextView.setText(getFormattedTime());
                postHandler();
            }
        }
    };

    private void postHandler() {
        // Callers that start ticking remove the pending post first, so repeated starts don't stack
        // ticks.
        mHandler.postDelayed(post, 1000);
    }
}
