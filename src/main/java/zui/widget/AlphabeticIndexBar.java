/*
 * Draws a vertical index bar with one row per entry, each mItemHeight tall, where DOT entries
 * stand for the letters between their neighbours, and moves a focus circle over it in response to
 * touch drags and D-pad up/down. A touch Y is turned into a row number plus a fraction;
 * checkFocusChange decides whether focus moved, and setFocusIndex then walks rows in the
 * mFallbackUpward direction, asking findIndex for the first row that yields a letter from
 * mValidAlphabetList. When focus changes, the bar redraws, a popup hint shows the focused letter
 * and the listener is told; a row change also vibrates. The popup is built on first use and hidden
 * by a delayed Handler post. Sizes, colours and both lists come from styled attributes once, at
 * construction.
 */
package zui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

public class AlphabeticIndexBar extends View {
    /**
     * An entry equal to this string is drawn as a small circle, and its row maps to the letters
     * strictly between the entries above and below it.
     */
    private static final String DOT = "•";
    private static final String TAG = "IndexBar";
    /**
     * Raw pixels, not dp, added on the left and right of the touch rectangle.
     */
    private static final int TOUCH_PADDING = 20;
    private static final boolean DEBUG = false;

    /**
     * Milliseconds the hint stays up after a touch release or a key move.
     */
    private static final int AUTO_HIDE_TIME_INTERVAL = 2000;

    /**
     * Fired by touch and key focus changes but not by setFocusAlphabet; the previous value is null
     * on the first change after construction, and both values can be equal when the search finds
     * no valid row.
     */
    public interface OnFocusedAlphabetChangeListener {
        void OnFocusedAlphabetChanged(String previousAlphabet, String currentAlphabet);
    }

    private OnFocusedAlphabetChangeListener mChangeListener;

    /**
     * Set in onMeasure to the drawing area inside the paddings; every row position is taken from
     * its top, so nothing can be hit-tested or drawn before the first measure.
     */
    private RectF mIndexBarRect = new RectF();
    /**
     * Only checked on ACTION_DOWN; once a down lands inside it, moves anywhere keep updating the
     * focus.
     */
    private RectF mTouchRect = new RectF();

    //store all AlphabetList include '•'
    private List<String> mAlphabetList;
    //store valid alphabets
    private List<String> mValidAlphabetList;

    /**
     * Shared between the bar background and the focus circle, so its colour is set again before
     * each use.
     */
    private Paint mPaint;
    /**
     * Recoloured for focused text in drawFocus, which is why drawIndexBar resets colour, alignment
     * and size on every draw.
     */
    private TextPaint mTextPaint;

    private int mBgColor;
    private int mTextSize;
    private int mDotRadius;
    private int mTextColor;

    private int mFocusedCircleRadius;
    private int mFocusedTextColor;
    private int mFocusedBgColor;

    //click hint
    private int mHintTextSize;
    private int mHintTextColor;
    private int mHintCircleRadius;
    private android.widget.TextView mHintTextView;
    /**
     * Null until the first showHintWindow call creates it.
     */
    private PopupWindow mHintWindow;

    /**
     * For a DOT row this is an interpolated letter that is not itself an entry of mAlphabetList.
     */
    private String mFocusedAlphabet;
    /**
     * Row holding the focus circle; -1 means no focus, and drawFocus then draws nothing.
     */
    private int mFocusIndex;
    private int mItemHeight;
    private int mBarWidth;
    /**
     * Fixed at construction as mItemHeight times the entry count; nothing later recomputes it.
     */
    private int mBarHeight;

    /**
     * Popup Y offset, computed once when the popup is created.
     */
    private int mHintCircleY;

    private Context mContext;
    /**
     * True only in landscape outside multi-window mode; it selects the default item height,
     * padding and entry lists.
     */
    private boolean mIsHorizontal;

    /**
     * These four fields, not the View's own padding, are what measuring and the getters below use.
     */
    private int mPaddingStart;
    private int mPaddingTop;
    private int mPaddingEnd;
    private int mPaddingBottom;

    //Whether fallback to the above alphabet when redirecting the focus
    // when the current position is an invalid alphabet.
    // true fallback to the upper alphabet otherwise not fallback
    private boolean mFallbackUpward;

    /**
     * Row under the latest touch, clamped into the list's range.
     */
    private int mCurrentFocusIndex;

    private VibrationHelper mVibHelper;


    /**
     * Bound to the looper of the thread that constructs the view; it runs only the delayed hide of
     * the hint.
     */
    private Handler mHandler = new Handler();
    private Runnable mHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHintWindow != null) {
                mHintWindow.dismiss();
            }
        }
    };

    public AlphabeticIndexBar(Context context) {
        this(context, null);
    }

    public AlphabeticIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.alphabeticIndexBarStyle);
    }

    public AlphabeticIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlphabeticIndexBar(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // Without this, key events would not reach dispatchKeyEvent for D-pad handling.
        setFocusable(true);

        // Must precede initAttributes, which picks horizontal or vertical default dimensions and
        // lists from this flag; mContext must already be set for the list fallback.
        mIsHorizontal = isHorzontal(context);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mVibHelper = new VibrationHelper(context);
    }

    public void setOnFocusedAlphabetChangeListener(OnFocusedAlphabetChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * Moves only the focus circle: no listener call, no hint, no vibration and no check against
     * the valid list. For an absent letter it focuses the row before the first non-DOT entry whose
     * first character is greater; with entries A, DOT, D and input B, the scan stops at D and
     * focuses the DOT row at index 1. Nothing changes if no entry is greater or the first entry
     * already is.
     */
    public void setFocusAlphabet(String alphabet) {
        if (alphabet == null) {
            return;
        }
        int index = -1;
        if (!mAlphabetList.contains(alphabet)) {
            for (int idx = 0; idx < mAlphabetList.size(); idx++) {
                char ch = mAlphabetList.get(idx).charAt(0);
                if (ch != DOT.charAt(0) && ch > alphabet.charAt(0)) {
                    index = idx - 1;
                    break;
                }
            }
        } else {
            index = mAlphabetList.indexOf(alphabet);
        }
        if (index != -1) {
            mFocusIndex = index;
            mFocusedAlphabet = alphabet;
            invalidate();
        }
    }

    /**
     * Keeps the given list reference and does not redraw; it is read only when a new focus is
     * searched. DOT ranges are matched by single-character strings.
     */
    public void setValidAlphabetList(List<String> validList){
        mValidAlphabetList = validList;
    }

    /**
     * This getter and the next three report this class's own padding fields, which initAttributes
     * and setPaddings set.
     */
    @Override
    public int getPaddingStart () {
        return mPaddingStart;
    }

    @Override
    public int getPaddingEnd () {
        return mPaddingEnd;
    }

    @Override
    public int getPaddingTop () {
        return mPaddingTop;
    }

    @Override
    public int getPaddingBottom () {
        return mPaddingBottom;
    }

    /**
     * Does not request a layout, so the new values take effect at the next measure.
     */
    public void setPaddings(int start, int top, int end, int bottom) {
        mPaddingStart = start;
        mPaddingTop = top;
        mPaddingEnd = end;
        mPaddingBottom = bottom;
    }

    /**
     * Ignores the parent's specs and always asks for the bar plus paddings; a 24 px bar with 8 px
     * start and end padding measures 40 px wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBarWidth + mPaddingStart + mPaddingEnd,
                mBarHeight + mPaddingTop + mPaddingBottom);
        mIndexBarRect.set(mPaddingStart, mPaddingTop, mPaddingStart + mBarWidth, mPaddingTop + mBarHeight);
        //expand touch area to TOUCH_PADDING
        mTouchRect.set(mIndexBarRect.left - mPaddingStart - TOUCH_PADDING,
                mIndexBarRect.top - mPaddingTop,
                mIndexBarRect.right + mPaddingEnd + TOUCH_PADDING,
                mIndexBarRect.bottom + mPaddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The focus is drawn second so its circle covers the row's normal glyph, which drawFocus
        // then redraws in the focused colour.
        drawIndexBar(canvas);
        drawFocus(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final float eventX = event.getX();
        final float eventY = event.getY();

        // Row plus fraction: with top 10, item height 20 and y 55, this is 2.25, so row 2, and the
        // 0.25 picks a letter inside a DOT row. It is left unclamped, so drags past either end
        // give fractions outside 0 to 1.
        float positionFloat = (eventY - mIndexBarRect.top) / (float) mItemHeight;
        mCurrentFocusIndex = (int) Math.floor(positionFloat);
        if (mCurrentFocusIndex < 0) {
            mCurrentFocusIndex = 0;
        } else if (mCurrentFocusIndex >= mAlphabetList.size()) {
            mCurrentFocusIndex = mAlphabetList.size() - 1;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the down means, per the usual Android dispatch, that the rest
                // of this gesture is not delivered here.
                if (!mTouchRect.contains(eventX, eventY)) {
                    return false;
                }
                // A hide still pending from the last release must not close the hint mid-drag.
                mHandler.removeCallbacks(mHintRunnable);
                // Focus can change on the down itself, not only once the finger moves.
                checkFocusChange(mCurrentFocusIndex, positionFloat);
                break;
            case MotionEvent.ACTION_MOVE:
                checkFocusChange(mCurrentFocusIndex, positionFloat);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hideHintWindowWithDelay();
                break;
        }
        // Every accepted event is consumed, so no parent or onTouchEvent handling runs for it.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide and closes the popup so it is not left on screen once the view is
        // gone.
        mHandler.removeCallbacks(mHintRunnable);
        if (mHintWindow != null && mHintWindow.isShowing()) {
            mHintWindow.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean needToHandle = false;
        // Acts only on key release; the matching key-down events fall through to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    needToHandle = true;
                    moveFocusWithKey(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    needToHandle = true;
                    moveFocusWithKey(false);
                    break;
                default:
                    break;
            }
        }

        if (needToHandle) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle,
                                int defStyleRes) {
        // Each value uses the styled attribute when present, otherwise a platform resource; the
        // dot radius comes only from a resource.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphabeticIndexBar,
                defStyle, defStyleRes);
        mBgColor = a.getColor(R.styleable.AlphabeticIndexBar_android_color,
                context.getResources().getColor(R.color.alphabetic_index_bar_background));
        mTextSize = a.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_android_textSize,
                context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_text_size));
        mDotRadius = context.getResources().getDimensionPixelSize(
                R.dimen.alphabetic_index_bar_dot_radius);

        mTextColor = a.getColor(R.styleable.AlphabeticIndexBar_android_textColor,
                context.getResources().getColor(R.color.alphabetic_index_bar_text_color, context.getTheme()));
        mFocusedCircleRadius = a.getDimensionPixelSize(
                R.styleable.AlphabeticIndexBar_focusedCircleRadius,
                context.getResources().getDimensionPixelSize(
                        R.dimen.alphabetic_index_bar_focused_circle_radius));
        mFocusedTextColor = a.getColor(R.styleable.AlphabeticIndexBar_focusedTextColor,
                context.getResources().getColor(R.color.alphabetic_index_bar_focused_text_color));
        mFocusedBgColor = a.getColor(R.styleable.AlphabeticIndexBar_focusedBackgroundColor,
                context.getResources().getColor(R.color.alphabetic_index_bar_focused_background));

        mHintTextColor = a.getColor(R.styleable.AlphabeticIndexBar_hintTextColor,
                context.getResources().getColor(R.color.alphabetic_index_bar_hint_text_color));
        mHintTextSize = a.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_hintTextSize,
                context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_hint_text_size));
        mHintCircleRadius = a.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_hintCircleRadius,
                context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_hint_circle_radius));

        // Both lists use the same default array when their attribute is missing, so by default
        // every entry counts as valid.
        mAlphabetList = getListFromCharsWithDefaultValue(a.getTextArray(R.styleable.AlphabeticIndexBar_android_entries));
        mValidAlphabetList = getListFromCharsWithDefaultValue(a.getTextArray(R.styleable.AlphabeticIndexBar_android_entryValues));

        final int defaultItemHeight = mIsHorizontal? context.getResources().getDimensionPixelSize(
                R.dimen.alphabetic_index_bar_item_height_horizontal): context.getResources().getDimensionPixelSize(
                R.dimen.alphabetic_index_bar_item_height);
        mItemHeight = a.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_itemHeight,
                defaultItemHeight);

        mBarWidth = a.getDimensionPixelSize(R.styleable.AlphabeticIndexBar_itemWidth,
                context.getResources().getDimensionPixelSize(R.dimen.alphabetic_index_bar_width));
        // With 28 entries of 18 px the bar is 504 px tall; changing the list later would not
        // resize it.
        mBarHeight = mItemHeight * mAlphabetList.size();

        final int defaultPadding;

        if(mIsHorizontal) {
            defaultPadding = context.getResources().getDimensionPixelSize(
                    R.dimen.alphabetic_index_bar_horizontal_padding_horizontal);
        } else {
            defaultPadding = context.getResources().getDimensionPixelSize(
                    R.dimen.alphabetic_index_bar_horizontal_padding);
        }

        // -1 marks an unset attribute, so paddingStart wins, then paddingLeft, then the default;
        // the end side works the same way with paddingEnd and paddingRight.
        mPaddingStart = a.getDimensionPixelSize(
                R.styleable.AlphabeticIndexBar_android_paddingStart, -1);

        if (mPaddingStart == -1) {
            mPaddingStart = a.getDimensionPixelSize(
                    R.styleable.AlphabeticIndexBar_android_paddingLeft,
                    defaultPadding);
        }

        mPaddingEnd = a.getDimensionPixelSize(
                R.styleable.AlphabeticIndexBar_android_paddingEnd, -1);

        if (mPaddingEnd == -1) {
            mPaddingEnd =  a.getDimensionPixelSize(
                    R.styleable.AlphabeticIndexBar_android_paddingRight,
                    defaultPadding);
        }

        mPaddingTop = a.getDimensionPixelSize(
                R.styleable.AlphabeticIndexBar_android_paddingTop,
                context.getResources().getDimensionPixelSize(
                        R.dimen.alphabetic_index_bar_vertical_padding));
        mPaddingBottom = a.getDimensionPixelSize(
                R.styleable.AlphabeticIndexBar_android_paddingBottom,
                context.getResources().getDimensionPixelSize(
                        R.dimen.alphabetic_index_bar_vertical_padding));

        // Not checked against the list size, and mFocusedAlphabet stays null even when a row
        // starts focused.
        mFocusIndex = a.getInt(R.styleable.AlphabeticIndexBar_android_defaultValue, -1);
        mFallbackUpward = a.getBoolean(R.styleable.AlphabeticIndexBar_fallbackUpward, true);

        a.recycle();
    }

    /**
     * The default branch returns a fixed-size list from Arrays.asList, while given entries are
     * copied into an ArrayList.
     */
    private List<String> getListFromCharsWithDefaultValue(CharSequence [] chars) {
        List<String> list;
        if (chars == null || chars.length == 0) {
            if (mIsHorizontal) {
                list = Arrays.asList(mContext.getResources().getStringArray(
                        R.array.alphabetic_index_bar_horizontal_values));
            } else {
                list = Arrays.asList(mContext.getResources().getStringArray(
                        R.array.alphabetic_index_bar_values));
            }
        } else {
            list = new ArrayList<String>();
            for (int i = 0; i < chars.length; i ++) {
                list.add(String.valueOf(chars[i]));
            }
        }
        return list;
    }

    private void drawIndexBar(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBgColor);
        canvas.drawRect(mIndexBarRect, mPaint);

        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);

        for (int i = 0; i < mAlphabetList.size(); i++) {
            // The horizontal centre of the bar; every row is drawn centred on it.
            float x = mIndexBarRect.left + (mIndexBarRect.right - mIndexBarRect.left) / 2;
            drawAlphaBet(canvas, i, x, mTextPaint);
        }
    }

    private void drawAlphaBet(Canvas canvas, int position, float x, TextPaint paint) {
        String alphabet = mAlphabetList.get(position);
        if (DOT.equals(alphabet)) {
            // Row centre; mItemHeight / 2 is integer division, so an odd height rounds down.
            float y = mIndexBarRect.top + position * mItemHeight + mItemHeight / 2;
            // Drawn with the given paint's current colour, so a focused DOT row uses the focused
            // text colour.
            canvas.drawCircle(x, y, mDotRadius, paint);
        } else {
            float y = getTextBaseline(mTextPaint, position);
            canvas.drawText(alphabet, x, y, paint);
        }
    }

    /**
     * Centres the font's full box on the row: with top -30 and bottom 8, the total is 38 and offY
     * is 19 - 8 = 11, so the baseline sits 11 px below the row centre and the box spans 19 px
     * above and below it.
     */
    private float getTextBaseline(TextPaint paint, int position) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        float offY = fontTotalHeight / 2 - fontMetrics.bottom;
        return mIndexBarRect.top + position * mItemHeight + mItemHeight / 2
                + offY;
    }

    private void drawFocus(Canvas canvas) {
        if (mFocusIndex == -1) {
            return;
        }

        float x = mIndexBarRect.left + (mIndexBarRect.right - mIndexBarRect.left) / 2;

        // draw focus circle
        mPaint.setColor(mFocusedBgColor);
        canvas.drawCircle(x,
                mIndexBarRect.top + mFocusIndex * mItemHeight + mItemHeight / 2,
                mFocusedCircleRadius,
                mPaint);

        // draw focus text
        mTextPaint.setColor(mFocusedTextColor);
        // Reuses the normal glyph drawing, so a focused DOT row still shows a dot; the
        // interpolated letter appears only in the hint.
        drawAlphaBet(canvas, mFocusIndex, x, mTextPaint);
    }

    /**
     * Returns whether row lastIndex yields a valid letter and, only on success, stores it in
     * mFocusedAlphabet. A letter row just checks the valid list. A DOT row needs entries on both
     * sides; its first candidate is prev + ceil((next - prev - 1) * fraction), where fraction is
     * positionFloat - lastIndex. Between H and L the gap is 3, so a fraction of 0.5 gives
     * ceil(1.5) = 2, which is J.
     */
    private boolean findIndex(int lastIndex, float positionFloat, boolean upward) {
        boolean ret = false;
        String currentAlphabet = mAlphabetList.get(lastIndex);
        if (DOT.equals(currentAlphabet)) {
            if (upward) {
                //fallback upward
                char lastAlphabet = 0;
                char nextAlphabet = 0;

                if (lastIndex + 1 < mAlphabetList.size()) {
                    nextAlphabet = mAlphabetList.get(lastIndex + 1).charAt(0);
                } else {
                    return false;
                }

                if (lastIndex - 1 >= 0) {
                    lastAlphabet = mAlphabetList.get(lastIndex - 1).charAt(0);
                } else {
                    return false;
                }

                if (lastAlphabet != 0) {
                    // Upward search: tries the candidate and each lower letter, stopping before
                    // the letter of the row above.
                    for (char ch = (char) (lastAlphabet
                            + Math.ceil(((float) nextAlphabet - lastAlphabet - 1)
                            * (positionFloat - lastIndex))); ; ch --) {
                        if (ch == lastAlphabet) {
                            break;
                        }
                        if (mValidAlphabetList.contains(String.valueOf(ch))) {
                            mFocusedAlphabet = String.valueOf(ch);
                            ret = true;
                            break;
                        }
                    }
                }
            } else {
                //fallback downward
                char lastAlphabet = 0;
                char nextAlphabet = 0;

                if (lastIndex - 1 >= 0) {
                    lastAlphabet = mAlphabetList.get(lastIndex - 1).charAt(0);
                } else {
                    return false;
                }

                if (lastIndex + 1 < mAlphabetList.size()) {
                    nextAlphabet = mAlphabetList.get(lastIndex + 1).charAt(0);
                } else {
                    return false;
                }

                if (nextAlphabet != 0) {
                    // Downward search: tries the candidate and each higher letter, stopping before
                    // the letter of the row below.
                    for (char ch = (char) (lastAlphabet
                            + Math.ceil(((float) nextAlphabet - lastAlphabet - 1)
                            * (positionFloat - lastIndex))); ; ch ++) {
                        if (ch == nextAlphabet) {
                            break;
                        }
                        if (mValidAlphabetList.contains(String.valueOf(ch))) {
                            mFocusedAlphabet = String.valueOf(ch);
                            ret = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (mValidAlphabetList.contains(currentAlphabet)) {
                mFocusedAlphabet = currentAlphabet;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Walks from the given row toward the top or bottom until findIndex succeeds; if no row
     * succeeds, both mFocusIndex and mFocusedAlphabet keep their old values.
     */
    private void setFocusIndex(int findIndex, float positionFloat, boolean upward) {
        if (findIndex < 0 || findIndex >= mAlphabetList.size()) {
            return;
        }

        if (upward) {
            for (int i = findIndex; i >= 0; i --) {
                if (findIndex(i, positionFloat, upward)) {
                    mFocusIndex = i;
                    return;
                }
            }
        } else {
            for (int i = findIndex; i < mAlphabetList.size(); i ++) {
                if (findIndex(i, positionFloat, upward)) {
                    mFocusIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Lets a drag inside one focused DOT row move through its letters: between H and L, a fraction
     * of 0.2 gives ceil(0.6) = 1, or I, and 0.7 gives ceil(2.1) = 3, or K. If a search fell back
     * to a letter other than the interpolated one, this stays true on every move within that row.
     * The caller's index check keeps this from running while mFocusIndex is -1.
     */
    private boolean isAlphabetChangedInSameIndex(int index, float positionFloat) {
        final boolean isFocusDot = DOT.equals(mAlphabetList.get(mFocusIndex));
        if (isFocusDot && index == mFocusIndex) {
            final char lastAlphabet;
            final char nextAlphabet;
            if (index - 1 >= 0 && index + 1 < mAlphabetList.size()) {
                lastAlphabet = mAlphabetList.get(index - 1).charAt(0);
                nextAlphabet = mAlphabetList.get(index + 1).charAt(0);
            } else {
                return false;
            }

            char interpolatedAlphabet = (char) (lastAlphabet
                    + Math.ceil(((float) nextAlphabet - lastAlphabet - 1)
                    * (positionFloat - index)));
            if (interpolatedAlphabet != mFocusedAlphabet.charAt(0)) {
                return true;
            }
        }
        return false;
    }

    private void checkFocusChange(int currentIndex, float positionFloat) {
        if (currentIndex != mFocusIndex
                || isAlphabetChangedInSameIndex(currentIndex, positionFloat)) {
            // Captured before setFocusIndex overwrites the fields, so the listener gets the real
            // previous values.
            final int lastFocusIndex = mFocusIndex;
            final String lastFocusedAlphabet = mFocusedAlphabet;

            setFocusIndex(currentIndex, positionFloat, mFallbackUpward);
            invalidate();
            showHintWindow();

            // Vibrates only on a row change, not when the letter changes within one DOT row.
            if (lastFocusIndex != mFocusIndex) {
                vibration();
            }

            if (mChangeListener != null) {
                mChangeListener.OnFocusedAlphabetChanged(lastFocusedAlphabet, mFocusedAlphabet);
            }
        }
    }

    /**
     * Shifts focus one row from the current one and keeps walking in the same direction past rows
     * without a valid letter. A DOT row is entered at the edge nearest the row left, so it takes
     * the nearest letter of its range. Keys give no touch release to trigger hiding, so the hint
     * is scheduled to hide right after it is shown.
     */
    private void moveFocusWithKey(boolean upward) {
        final int lastFocusIndex = mFocusIndex;
        final String lastFocusedAlphabet = mFocusedAlphabet;
        if (upward) {
            if (mFocusIndex - 1 >= 0) {
                // Passing the old index as the position gives a fraction of 1 in the new row, so a
                // DOT row between H and L starts at H + 3, which is K, the end nearest the row
                // left.
                setFocusIndex(mFocusIndex - 1, mFocusIndex, true);
            }
        } else {
            if (mFocusIndex + 1 < mAlphabetList.size()) {
                // A position just above the new index gives a tiny positive fraction, so ceil
                // yields 1 and a DOT row between H and L starts at I; an exact integer would give
                // 0 and start at H, the letter of the row above.
                setFocusIndex(mFocusIndex + 1, Math.nextUp((float) (mFocusIndex + 1)), false);
            }
        }
        // If no valid row lies in that direction, focus stays put and nothing is redrawn or
        // reported.
        if (lastFocusIndex != mFocusIndex) {
            invalidate();
            vibration();
            showHintWindow();

            if (mChangeListener != null) {
                mChangeListener.OnFocusedAlphabetChanged(lastFocusedAlphabet, mFocusedAlphabet);
            }

            hideHintWindowWithDelay();
        }
    }

    private void showHintWindow() {
        if (mHintWindow == null) {
            createHintWindow();
        }

        if (mHintTextView != null) {
            // The text is refreshed on every call, whether or not the popup is already showing.
            mHintTextView.setText(mFocusedAlphabet);
        }

        // Centred horizontally in the window, with its top mHintCircleY pixels from the top.
        mHintWindow.showAtLocation(AlphabeticIndexBar.this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mHintCircleY);
    }

    private void hideHintWindowWithDelay() {
        // Only schedules when the popup is up; the next touch down cancels a pending hide.
        if (mHintWindow != null && mHintWindow.isShowing()) {
            mHandler.postDelayed(mHintRunnable, AUTO_HIDE_TIME_INTERVAL);
        }
    }

    private void createHintWindow() {
        mHintWindow = new PopupWindow(mContext);
        View contentView = LayoutInflater.from(mContext).inflate(
                mContext.getResources().getLayout(R.layout.alphabetic_index_bar_hint), null);
        mHintTextView = (android.widget.TextView) contentView.findViewById(android.R.id.text1);
        if (mHintTextView != null) {
            mHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHintTextSize);
            mHintTextView.setTextColor(mHintTextColor);
        }
        mHintWindow.setContentView(contentView);
        mHintWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The radius value is used as both the width and the height of the popup.
        mHintWindow.setHeight(mHintCircleRadius);
        mHintWindow.setWidth(mHintCircleRadius);
        // Neither touchable nor focusable, so touches and keys keep going to the bar while the
        // hint is shown.
        mHintWindow.setTouchable(false);
        mHintWindow.setFocusable(false);

        Rect visibleRect = new Rect();
        getGlobalVisibleRect(visibleRect);
        // Puts the popup's top one radius above the bar's vertical centre on screen: with visible
        // top 200, top padding 10, bar 504 and radius 120, this is 200 + 10 + 252 - 120 = 342. It
        // is computed only here, so a view that moves afterwards keeps the old offset.
        mHintCircleY = visibleRect.top + mPaddingTop + mBarHeight / 2 - mHintCircleRadius;

        // Read from an Android internal dimension through CommonUtils, with -1 meaning
        // unavailable; only a found value is added.
        int statusBarHeight = -1;
        if(mIsHorizontal) {
            statusBarHeight = CommonUtils.getAndroidInternalResDimision("status_bar_height_landscape", -1);
        } else {
            statusBarHeight = CommonUtils.getAndroidInternalResDimision("status_bar_height_portrait", -1);
        }
        if (statusBarHeight != -1) {
            mHintCircleY += statusBarHeight;
        }
    }

    /**
     * Landscape counts as horizontal unless the context is an Activity in multi-window mode; a
     * non-Activity context in landscape returns true.
     */
    private boolean isHorzontal(Context context) {

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((context instanceof Activity)
                    && ((Activity) context).isInMultiWindowMode()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    /**
     * Used on both touch and key paths, and only when the focused row changes.
     */
    private void vibration() {
        mVibHelper.startVibrationOrFail(2,
                29,
                29,
                10,
                10,
                50,
                50,
                -1,
                true);
    }
}
