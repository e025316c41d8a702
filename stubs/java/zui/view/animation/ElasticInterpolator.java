// Stands in for the phone maker's framework elastic interpolator: overshoots and settles like a spring.
package zui.view.animation;

import android.animation.TimeInterpolator;

public class ElasticInterpolator implements TimeInterpolator {
    public static final byte EASE_IN = 0;
    public static final byte EASE_OUT = 1;

    private final byte mEase;
    private float mPeriod = 0.3f;
    private float mAmplitude = 1f;

    public ElasticInterpolator(byte ease) {
        mEase = ease;
    }

    /** The period of the oscillation, in units of the animation's length. */
    public ElasticInterpolator p(float period) {
        mPeriod = period;
        return this;
    }

    /** The amplitude of the oscillation; below 1 it is taken as 1. */
    public ElasticInterpolator a(float amplitude) {
        mAmplitude = amplitude;
        return this;
    }

    @Override
    public float getInterpolation(float t) {
        return mEase == EASE_IN ? 1f - out(1f - t) : out(t);
    }

    private float out(float t) {
        if (t <= 0f || t >= 1f) {
            return t <= 0f ? 0f : 1f;
        }
        float a = Math.max(1f, mAmplitude);
        double s = mPeriod / (2 * Math.PI) * Math.asin(1 / a);
        return (float) (a * Math.pow(2, -10 * t) * Math.sin((t - s) * 2 * Math.PI / mPeriod) + 1);
    }
}
