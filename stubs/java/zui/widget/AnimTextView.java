// Stands in for the phone maker's framework animated text view: a TextView that flips its new text in.
package zui.widget;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimTextView extends TextView {
    private long mDuration = 300;
    private TimeInterpolator mInterpolator;

    public AnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A shown text turns in about its horizontal axis; text set before the first layout just shows.
        if (isLaidOut()) {
            setRotationX(90f);
            animate().rotationX(0f).setDuration(mDuration).setInterpolator(mInterpolator);
        }
    }
}
