/*
 * Wraps an RTL-aware ViewPager so swiping can be switched off. While disabled, both touch methods
 * return false, so the pager neither intercepts nor consumes gestures.
 */
package com.motorola.fmplayer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.duolingo.open.rtlviewpager.RtlViewPager;

public class DisablingViewPager extends RtlViewPager {

    /**
     * Set to true by both constructors; toggleSwiping can change it at any time, and the change
     * applies from the next touch event.
     */
    private boolean mEnabled;

    public DisablingViewPager(Context context) {
        super(context);
        this.mEnabled = true;
    }

    public DisablingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mEnabled = true;
    }

    public void toggleSwiping(boolean enable) {
        this.mEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit means the superclass never sees events while disabled, so it cannot
        // begin a drag.
        return this.mEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.mEnabled && super.onTouchEvent(ev);
    }
}
