/*
 * Implements a list row that the user can drag sideways to reveal a side panel, with an optional
 * check box for edit mode. A host passes touch events to onRequireTouchEvent, which scrolls the
 * inner content container, while smoothScrollTo, quickScrollTo and computeScroll drive a Scroller
 * that settles the drag. Each scroll position is mapped to one of three sliding states, and the
 * listener hears only when that state changes. Pressed, focused and divider looks are chosen from
 * the selector or the colors stored by updateParams. Check-box entry and exit, and the return of
 * an over-dragged child, are animated through the CHECK_PADDING and LEFT_SLIDING properties.
 */
package zui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.Resources;
import zui.view.animation.ElasticInterpolator;

/**
 * List item view that can be slid horizontally to reveal a menu on either side,
 * with an optional check box for edit mode.
 */
public class SlideView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Sliding states produced by updateSlidingStatus: OFF while the scroll offset stays within
     * both thresholds, ON once it reaches the holder width, and START_SCROLL for anything in
     * between.
     */
    public final static int SLIDE_STATUS_OFF = 0;
    public final static int SLIDE_STATUS_START_SCROLL = 1;
    public final static int SLIDE_STATUS_ON = 2;

    private static final String TAG = "SlideView";

    private Context mContext;
    private Drawable mDivider;
    private ImageView mDividerView;
    private Scroller mScroller;
    private OnSlideListener mOnSlideListener;
    private OnViewCheckedChangeListener mCheckedChangeListener;
    private OnViewPressedListener mOnViewPressedListener;

    private View.OnClickListener mOnSlideOutItemClickListener;
    private boolean mChecked;
    private int mLastX;
    private int mLastY;
    /**
     * Changed only in updateSlidingStatus, so the OnSlideListener is called only on a real
     * transition.
     */
    private int mSlidingStatus = SLIDE_STATUS_OFF;
    /**
     * Largest positive scroll offset of the content; a drag is clamped to it and a release snaps
     * either to it or to 0.
     */
    private int mHolderWidth;
    /**
     * Passed back unchanged to the checked-change listener; it stays -1 until setViewPosition is
     * called.
     */
    private int mPosition = -1;
    // left slide out space width
    private int mLeftSpaceWidth;
    // slide distances beyond which the view counts as sliding
    private int mRightSlideThreshold;
    private int mLeftSlideThreshold;
    private static final boolean DEBUG_TOUCH = false;
    private static final boolean DEBUG_OTHERS = false;

    private final Rect mHolderRect = new Rect();

    private LinearLayout mViewContent;
    private View mDownSpace;
    private View mSpace;

    private android.widget.TextView mTextView;
    private RelativeLayout mHolder;
    private CheckBox mCheckBox;
    private View mChildView;

    private boolean mEditing;
    private boolean mFixed;
    private Drawable mSelector;
    /**
     * INVALID_COLOR (-1) marks "no color set", and the selector drawable is then used instead.
     */
    private int mBgColor = INVALID_COLOR;
    private int mBgPressedColor = INVALID_COLOR;
    private int mBgFocusedColor = INVALID_COLOR;
    private final static int INVALID_COLOR = -1;
    private final static int ALPHA_OPAQUE = 255;

    /**
     * While set, setPressed leaves the background alone.
     */
    private boolean mLockPressUI;
    // bounce animation for left menu begin
    private final long SLIDE_TITLE_ANIMATION_DURATION = 1500;
    private final float SLIDE_TITLE_CAMERA_DISTANCE = 1920f;

    /**
     * These defaults are overwritten with resource values in initAnimParams during construction.
     */
    private float BOUNCE_ANIM_DISTANCE = 30; // the default value reference to the dimens: listview_x_bounce_left_distance
    private int BOUNCE_ANIM_RUSH_DURATION = 240; // the default value reference to the integer value: config_list_bounce_left_rush_time
    private int BOUNCE_ANIM_BACK_DURATION = 260; // the default value reference to the integer value: config_list_bounce_left_back_time
    private float BOUNCE_ANIM_FACTOR_BASE = 4;
    // bounce animation for left menu end

    // animation
    private int EDIT_ANIM_CHECK_START_MARGIN = -90; // the default value reference to the dimen: listview_x_check_margin
    /**
     * Overwritten in initAnimParams with the list item start padding read in the constructor.
     */
    private int EDIT_ANIM_CHECK_END_MARGIN = 48;

    /**
     * Used as a ratio: a move counts as horizontal only when |dx| is at least twice |dy|; it also
     * sets the child translation limit to twice the holder width.
     */
    private static final int TAN = 2;
    /**
     * Halves the finger distance applied to the child translation, and sets the smooth-scroll
     * duration at 2 ms per pixel.
     */
    private static final int SHRINK_SPEED_FACTOR = 2;

    /**
     * Recorded once, on the first setSpaceHeight call, from the height the view had at that time.
     */
    private int mOriginalHeight;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // for check animation
    private Animator.AnimatorListener mListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The animator ends with mCurrentPadding at its end value, so equality with the start
            // margin means the check box has just finished sliding out and can be removed from
            // layout.
            mAnimating = false;
            if (mCurrentPadding == EDIT_ANIM_CHECK_START_MARGIN) {
                mCheckBox.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }
    };

    /**
     * Static and overwritten by every constructor call; it is -1 when the theme lacks the
     * attribute.
     */
    private static int LISTVIEW_PADDING_START;

    /**
     * Current check-box leading margin, written frame by frame by CHECK_PADDING.
     */
    private int mCurrentPadding = 0;
    /**
     * Set when an edit-mode animation starts and cleared by mListener at its end; while set,
     * showCheckItem does not touch the margin.
     */
    private boolean mAnimating = false;
    /**
     * Horizontal translation of the child view, always zero or negative; LEFT_SLIDING animates it
     * back to 0.
     */
    private int mTranslateX = 0;

    /**
     * The interface definition for a callback to be invoked when view state change.
     *
     */
    public interface OnViewCheckedChangeListener {
        /**
         * Called when check state of this view be changed.
         */
        void onCheckedChange(View view, int position, boolean isChecked);
    }

    /**
     * The interface definition for a callback to be invoked when view state change.
     *
     */
    public interface OnViewPressedListener {
        /**
         * Called when the pressed state of this view changes.
         */
        void onPressed(View view, boolean isPressed);
    }

    /**
     * Receives one of the SLIDE_STATUS_* values each time the sliding state changes.
     */
    public interface OnSlideListener {
        /**
         * @param slideView The SlideView of which status is changing.
         * @param status    The new status of the SlideView.
         */
        void onSlide(View slideView, int status);
    }

    /**
     * Configuration bundle applied by updateParams: panel width, left space width, text, selector,
     * colors, thresholds and text visibility.
     */
    public static class SlideViewParams {
        private CharSequence mText;
        private Drawable mSelector;
        private int mWidth;
        /**
         * Layout inflated into the SlideView; it must provide the view ids that initView looks up.
         */
        private int mLayoutId = R.layout.slide_view;
        private int mBgColor = INVALID_COLOR;
        private int mBgPressedColor = INVALID_COLOR;
        private int mLeftEmptyWidth;
        private int mLeftSlideThreshold = 0;
        private int mRightSlideThreshold = 0;
        private boolean mShowText;

        /**
         * Reads the panel and left space widths from dimension resources; the text is null, so
         * updateParams keeps the text already set.
         */
        public SlideViewParams(Context context) {
            mWidth = context.getResources().getDimensionPixelSize(R.dimen.listview_x_left_menu_width);
            mLeftEmptyWidth = context.getResources().getDimensionPixelSize(R.dimen.listview_x_left_space_width);
            mText = null;
        }

        /**
         * This form leaves the left space width at 0.
         */
        public SlideViewParams(Context context, int width, CharSequence text) {
            // The context is not used here, and the thresholds stay at 0.
            mWidth = width;
            mText = text;
        }

        public int getWidth() {
            return mWidth;
        }

        public void setWidth(int width) {
            mWidth = width;
        }

        public int getLeftSpaceWidth() {
            return mLeftEmptyWidth;
        }

        public void setLeftSpaceWidth(int width) {
            mLeftEmptyWidth = width;
        }

        public CharSequence getText() {
            return mText;
        }

        public void setText(CharSequence text) {
            mText = text;
        }

        public void setSelector(Drawable selector) {
            mSelector = selector;
        }

        public Drawable getSelector() {
            return mSelector;
        }

        public void setLayoutResource(int layoutId) {
            mLayoutId = layoutId;
        }

        public int getLayoutResource() {
            return mLayoutId;
        }

        /**
         * Both colors are set together; INVALID_COLOR for either one makes updateParams skip that
         * color.
         */
        public void setBgColor(int color, int pressedColor) {
            mBgColor = color;
            mBgPressedColor = pressedColor;
        }

        public int getBgColor() {
            return mBgColor;
        }

        public int getBgPressedColor() {
            return mBgPressedColor;
        }

        /**
         * Set the left slide out distance to show the left menu
         *
         * @param threshold
         */
        public void setLeftSlideThreshHold(int threshold) {
            mLeftSlideThreshold = threshold;
        }

        /**
         * Set the right slide out distance to show the right menu
         *
         * @param threshold
         */
        public void setRightSlideThreshHold(int threshold) {
            mRightSlideThreshold = threshold;
        }

        /**
         * Get the threshold of left slide out distance
         * @return the distance
         */
        public int getLeftSlideThreshold() {
            return mLeftSlideThreshold;
        }

        /**
         * Get the threshold of right slide out distance
         * @return the distance
         */
        public int getRightSlideThreshold() {
            return mRightSlideThreshold;
        }

        /**
         * Set the text view's visibility
         * @param show The visibility of the text view
         */

        public void setShowText(boolean show) {
            mShowText = show;
        }

        /**
         * Get the text view's visibility
         * @return the visibility of the text view
         */
        public boolean getShowText() {
            return mShowText;
        }

    }

    /**
     * Builds its params from resource defaults through the two-argument constructor.
     */
    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, new SlideViewParams(context));
    }

    /**
     * The padding attribute is read before initView because initAnimParams copies it into the
     * check-box end margin.
     */
    public SlideView(Context context, AttributeSet attrs, SlideViewParams params) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listPreferredItemPaddingStart
        });
        // Index 0 refers to the single attribute in the array above, and -1 is returned when it is
        // not set.
        LISTVIEW_PADDING_START = array.getDimensionPixelOffset(0, -1);
        array.recycle();

        initView(params);
    }

    /*
     * set text
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setParams(SlideViewParams params) {
        updateParams(params);
    }

    /*
     * Sets the custom content view, detaching it from any previous parent.
     */
    public void setContentView(View view) {
        // Setting the same view again is a no-op, which avoids removing it and adding it back.
        if (mChildView == view) {
            return;
        }

        if (mChildView != null) {
            mViewContent.removeView(mChildView);
        }

        mChildView = view;
        ViewGroup.LayoutParams lp = null;
        if (mChildView != null) {
            lp = mChildView.getLayoutParams();
        }

        // Keeps the child's own layout params if it has any, and otherwise fills the content
        // container.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        // A view can have only one parent, so it is taken out of any previous parent before it is
        // added.
        if (view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        // Index 0 places the content before the views the layout already put in the container.
        mViewContent.addView(view, 0, lp);
    }

    public void removeContentView() {
        if (mChildView != null) {
            mViewContent.removeView(mChildView);
            mChildView = null;
        }
    }

    public View getContentView() {
        return mChildView;
    }

    /**
     * Puts the check box straight at its final state with no animation, using the start-side
     * margin for the current layout direction; the negative start margin keeps it off screen.
     */
    private void setCheckMargin(boolean isEditMode) {
        int margin = isEditMode ? EDIT_ANIM_CHECK_END_MARGIN : EDIT_ANIM_CHECK_START_MARGIN;
        MarginLayoutParams lp = (MarginLayoutParams) mCheckBox.getLayoutParams();
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            lp.rightMargin = margin;
        } else {
            lp.leftMargin = margin;
        }
        mCheckBox.setLayoutParams(lp);
        if (isEditMode) {
            mCheckBox.setVisibility(VISIBLE);
        } else {
            mCheckBox.setVisibility(GONE);
        }
    }

    /**
     * Records edit mode at once, but leaves the margin to a running animation so the two don't
     * fight.
     */
    public void showCheckItem(boolean edit) {
        if (edit) {
            mEditing = true;
        } else {
            mEditing = false;
        }
        if (!mAnimating) {
            setCheckMargin(edit);
        }
    }

    /**
     * Animates the check-box margin between the off-screen and the in-place values: 300 ms on
     * entry, 150 ms on exit. On entry the box is made visible first; on exit mListener hides it
     * when the margin is back at the start value.
     */
    public void startEditModeAnimation(boolean edit) {
        mAnimating = true;
        int startMargin, endMargin;
        DecelerateInterpolator interpolator;
        long duration;
        if (edit) {
            mCheckBox.setVisibility(VISIBLE);
            startMargin = EDIT_ANIM_CHECK_START_MARGIN;
            endMargin = EDIT_ANIM_CHECK_END_MARGIN;
            interpolator = new DecelerateInterpolator();
            duration = 300;
        } else {
            startMargin = EDIT_ANIM_CHECK_END_MARGIN;
            endMargin = EDIT_ANIM_CHECK_START_MARGIN;
            interpolator = new DecelerateInterpolator();
            duration = 150;
        }
        // The animator starts from mCurrentPadding, so it is reset here to the start margin.
        mCurrentPadding = startMargin;
        ObjectAnimator checkBoxAnimator = ObjectAnimator.ofInt(this,
                CHECK_PADDING, mCurrentPadding, endMargin);
        checkBoxAnimator.setDuration(duration);
        checkBoxAnimator.setInterpolator(interpolator);
        checkBoxAnimator.addListener(mListener);
        checkBoxAnimator.start();
    }

    /**
     * Animates the child's translation from its current value back to 0 over 300 ms through
     * LEFT_SLIDING.
     */
    public void startLeftSlidingFinishAnimation() {
        ObjectAnimator leftSlidingAnimator = ObjectAnimator.ofInt(this,
                LEFT_SLIDING, mTranslateX, 0); // back to no translation
        leftSlidingAnimator.setDuration(300);
        leftSlidingAnimator.setInterpolator(new DecelerateInterpolator());
        leftSlidingAnimator.start();
    }

    /**
     * Outside edit mode the request is ignored.
     */
    public void setViewChecked(boolean checked) {
        if (mEditing) {
            mCheckBox.setChecked(checked);
        }
    }

    /**
     * Reports false outside edit mode, whatever state the box is in.
     */
    public boolean isViewChecked() {
        return mEditing ? mCheckBox.isChecked() : false;
    }

    public void setViewPosition(int position) {
        mPosition = position;
    }

    public int getViewPosition() {
        return mPosition;
    }

    public void setOnSlideOutItemClickListener(View.OnClickListener onClick) {
        mOnSlideOutItemClickListener = onClick;
    }

    public void setOnSlideListener(OnSlideListener onSlide) {
        mOnSlideListener = onSlide;
    }

    public void setOnViewCheckedChangedListener(OnViewCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    public void setOnViewPressedistener(OnViewPressedListener listener) {
        mOnViewPressedListener = listener;
    }

    /**
     * Does nothing when the content is already unscrolled; otherwise it returns to offset 0
     * animated or in a single step.
     */
    public void shrink(boolean animated) {
        if (mViewContent.getScrollX() != 0) {
            if (animated) {
                smoothScrollTo(0, 0);
            } else {
                quickScrollTo(0, 0);
            }
        }
    }


    /**
     * Passing the current divider again is a no-op; null hides the divider view.
     */
    public void setDivider(Drawable divider) {
        if (divider == mDivider) return;
        mDivider = divider;
        if (mDivider != null) {
            mDividerView.setImageDrawable(mDivider);
            // A drawable with no intrinsic height (0 or -1) leaves the current layout height,
            // because setDividerHeight ignores non-positive values.
            setDividerHeight(mDivider.getIntrinsicHeight());
            mDividerView.setVisibility(View.VISIBLE);
        } else {
            mDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Non-positive heights are ignored.
     */
    public void setDividerHeight(int height) {
        if (height > 0) {
            ViewGroup.LayoutParams lp = mDividerView.getLayoutParams();
            lp.height = height;
            mDividerView.setLayoutParams(lp);
        }
    }

    /**
     * Returns the layout param height, which can also be a MATCH_PARENT or WRAP_CONTENT constant.
     */
    public int getDividerHeight() {
        return mDividerView.getLayoutParams().height;
    }

    /**
     * Splits the height between the top and bottom spacer views.
     */
    public void setSpaceHeight(int height) {
        if (mOriginalHeight == 0) {
            mOriginalHeight = getHeight();
        }
        ViewGroup.LayoutParams lp = mSpace.getLayoutParams();
        // Integer division loses an odd pixel: a height of 7 gives 3 to each spacer.
        lp.height = height / 2;
        mSpace.setLayoutParams(lp);
        lp = mDownSpace.getLayoutParams();
        lp.height = height / 2;
        mDownSpace.setLayoutParams(lp);
    }

    public int getSlidingStatus() {
        return mSlidingStatus;
    }

    /**
     * Turns a touch event from the host into a horizontal scroll of the content. It returns true
     * when the host should treat the event as a slide: once a move passes a threshold, and on
     * release. The last coordinates are saved at the end, so each MOVE is measured against the
     * previous event.
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int scrollX = mViewContent.getScrollX();
        boolean isConsumed = false;

        // A fixed row ignores touches and keeps the old last coordinates.
        if (mFixed) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any settling scroll so the drag starts from the current
                // offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int deltaX = x - mLastX;
                int deltaY = y - mLastY;

                // ignore mostly vertical moves
                if (Math.abs(deltaX) < Math.abs(deltaY) * TAN) {
                    break;
                }

                // Scroll offset moves opposite to the finger: a finger moving 20 px toward
                // negative x raises the offset by 20.
                int newScrollX = scrollX - deltaX;
                if (deltaX != 0) {
                    // while the left menu is fully open (scrollX == mHolderWidth), a move to the right
                    // or an existing negative mTranslateX translates the child view instead of scrolling.
                    if (scrollX == mHolderWidth && (mTranslateX < 0 ||
                            (mTranslateX == 0 && deltaX < 0))) {
                        // stop translating once the limit is reached
                        if (mTranslateX <= -TAN * mHolderWidth && deltaX <= 0) {
                            break;
                        }
                        // With the content fully scrolled to mHolderWidth, further drag toward
                        // negative x moves the child by half the distance instead. For example,
                        // deltaX -20 moves mTranslateX from 0 to -10, and it stops at -2 ×
                        // mHolderWidth.
                        mTranslateX += deltaX / SHRINK_SPEED_FACTOR;
                        // clamp positive translation to 0
                        mTranslateX = mTranslateX > 0 ? 0 : mTranslateX;
                        if (mChildView != null) {
                            mChildView.setTranslationX(mTranslateX);
                        }
                        break; // return false to avoid the view scroll to right
                    }

                    // Keeps the offset within [-mLeftSpaceWidth, mHolderWidth].
                    if (newScrollX > mHolderWidth) {
                        newScrollX = mHolderWidth;
                    } else if (newScrollX < -mLeftSpaceWidth) {
                        newScrollX = -mLeftSpaceWidth;
                    }
                    // Moves the content right away during the drag; the Scroller is used only
                    // after release.
                    scrollTo(newScrollX, 0);
                    updateSlidingStatus(newScrollX);
                    // Passes the threshold with the same limits updateSlidingStatus uses for OFF,
                    // so the event is consumed once the row counts as sliding.
                    if (newScrollX > mLeftSlideThreshold || newScrollX < -mRightSlideThreshold)
                        isConsumed = true;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                // Any over-drag translation of the child is animated back whatever the release
                // position.
                startLeftSlidingFinishAnimation();
                int finalDestX = 0;
                // Snaps open only past three quarters of the width: with mHolderWidth 200, a
                // release at 160 gives 160 − 150 > 0 and opens to 200, while 140 snaps back to 0.
                if (scrollX - mHolderWidth * 0.75 > 0) {
                    finalDestX = mHolderWidth;
                }
                int position = mViewContent.getScrollX();
                if (position < 0) {
                    // When the left space is showing, the scroll jumps to its destination at once
                    // and the content bounces back with a translation that starts from the old
                    // offset.
                    quickScrollTo(finalDestX, 0);
                    startBounceAnimation(-position);
                } else {
                    smoothScrollTo(finalDestX, 0);
                }
                // The status follows the destination, not the current offset, so listeners learn
                // the outcome at release.
                updateSlidingStatus(finalDestX);
                if (finalDestX <= mHolderWidth) {
                    isConsumed = true;
                }
                break;
            default:
                break;
        }

        mLastX = x;
        mLastY = y;
        return isConsumed;
    }

    /**
     * x and y must be in the same global coordinates that getGlobalVisibleRect gives for the
     * panel. A hit reports the title text view to the listener and returns true, even when no
     * listener is set.
     */
    public boolean handleSlideOutItemClick(int x, int y) {
        boolean isInRange = false;
        mHolder.getGlobalVisibleRect(mHolderRect);
        if (mHolderRect.contains(x, y)) {
            isInRange = true;
            if (mOnSlideOutItemClickListener != null) {
                mOnSlideOutItemClickListener.onClick(mTextView);
            }
        }
        return isInRange;
    }

    /**
     * Returns the check box's trailing edge in parent coordinates (right in LTR, left in RTL), or
     * 0 when the box is not shown.
     */
    public int getCheckedRegion() {
        if (mCheckBox.isShown()) {
            // we only check from start
            return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? mCheckBox.getLeft() : mCheckBox.getRight();
        }
        return 0;
    }

    public boolean isSliding() {
        return mSlidingStatus != SLIDE_STATUS_OFF;
    }

    public void setViewFixed(boolean fixed) {
        mFixed = fixed;
    }

    public boolean isViewFixed() {
        return mFixed;
    }

    /**
     * Copies the current state of the given view's background into both spacer views so they match
     * it; a view without a background changes nothing.
     */
    public void updateBackground(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate keeps state changes from reaching drawables that share the source's constant
            // state, and newDrawable creates a separate instance from it.
            Drawable newBackground = background.mutate().getCurrent().getConstantState().newDrawable();
            mSpace.setBackground(newBackground);
            mDownSpace.setBackground(newBackground);
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; each step applies the Scroller position and
        // status, and postInvalidate asks for the next frame until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            updateSlidingStatus(mScroller.getCurrX());
            postInvalidate();
        }
    }

    /**
     * Overridden so that scrolling the SlideView scrolls only the inner content container, for
     * positive and negative offsets alike.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (x >= 0) {
            mViewContent.scrollTo(x, y);
        } else {
            mViewContent.scrollTo(x, y);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mChecked = isChecked;

        if (mCheckedChangeListener != null) {
            // The view passed on is the check box, not this SlideView, along with the position
            // from setViewPosition.
            mCheckedChangeListener.onCheckedChange(buttonView, mPosition, mChecked);
        }
    }

    /**
     * Updates the divider, then, when a selector exists and the row is neither fixed nor locked,
     * sets its own background to the pressed look over the list's selector. A press while sliding
     * shows the normal look.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // if divider drawable support pressed state, use it as pressed UI
        setDividerState(pressed);

        if (mSelector != null && !mFixed && !mLockPressUI) {
            // set background to the SlideView to override the listview's selector
            if (pressed && mSlidingStatus == SLIDE_STATUS_OFF) {
                // An explicit pressed color takes precedence over the selector.
                if (mBgPressedColor != INVALID_COLOR) {
                    setBackgroundColor(mBgPressedColor);
                } else {
                    mSelector.setState(getDrawableState());
                    setBackground(mSelector.getCurrent());
                }
            } else {
                if (mBgColor != INVALID_COLOR) {
                    setBackgroundColor(mBgColor);
                } else {
                    mSelector.setState(new int[0]);
                    setBackground(mSelector.getCurrent());
                }

            }
        }
        if (mOnViewPressedListener != null) {
            mOnViewPressedListener.onPressed(this, pressed);
        }
    }

    /**
     * A press while sliding is ignored, but a release always resets the divider to the enabled
     * state.
     */
    public void setDividerState(boolean pressed) {
        // when pressed while sliding, do nothing
        if (pressed && mSlidingStatus != SLIDE_STATUS_OFF) {
            return;
        }

        if (mDivider != null) {
            if (pressed) {
                mDivider.setState(new int[]{
                        android.R.attr.state_pressed
                });
            } else {
                mDivider.setState(new int[]{
                        android.R.attr.state_enabled
                });
            }
            mDividerView.setImageDrawable(mDivider.getCurrent());
        }
    }

    /**
     * Builds a background for the given state without applying it: a set color is wrapped in a
     * ColorDrawable but returned as null when fully opaque (alpha 255), otherwise the selector's
     * current drawable is used. It returns null when neither is available.
     */
    public Drawable getBackgroundDrawable(boolean isPressed) {
        Drawable drawable = null;
        if (isPressed) {
            if (mBgPressedColor != INVALID_COLOR) {
                drawable = new ColorDrawable(mBgPressedColor);
                if (drawable.getAlpha() == ALPHA_OPAQUE) {
                    drawable = null;
                }
            } else if (mSelector != null) {
                mSelector.setState(getDrawableState());
                drawable = mSelector.getCurrent();
            }
        } else {
            if (mBgColor != INVALID_COLOR) {
                drawable = new ColorDrawable(mBgColor);
                if (drawable.getAlpha() == ALPHA_OPAQUE) {
                    drawable = null;
                }
            } else if (mSelector != null) {
                mSelector.setState(new int[0]);
                drawable = mSelector.getCurrent();
            }
        }
        return drawable;
    }

    /**
     * Chooses the focused or unfocused look from colors or selector states in the same way
     * setPressed does, then redraws.
     */
    public void setFocused(boolean focused) {
        if (focused) {
            if (mBgPressedColor != INVALID_COLOR) {
                setBackgroundColor(mBgFocusedColor);
            } else if (mSelector != null) {
                mSelector.setState(new int[]{
                        android.R.attr.state_window_focused,
                        android.R.attr.state_focused,
                        android.R.attr.state_enabled,
                        android.R.attr.state_accelerated
                });
                setBackground(mSelector.getCurrent());
            }
        } else {
            if (mBgColor != INVALID_COLOR) {
                setBackgroundColor(mBgColor);
            } else if (mSelector != null) {
                mSelector.setState(new int[]{
                        android.R.attr.state_window_focused,
                });
                setBackground(mSelector.getCurrent());
            }
        }
        invalidate();
    }

    public void lockPressUI(boolean lock) {
        mLockPressUI = lock;
    }

    /**
     * Settles to destX over 2 ms per pixel of travel: going from 160 to 200 takes 80 ms. destY is
     * not used.
     */
    private void smoothScrollTo(int destX, int destY) {
        int scrollX = mViewContent.getScrollX();
        int deltaX = destX - scrollX;

        mScroller.startScroll(scrollX, 0, deltaX, 0, Math.abs(deltaX) * SHRINK_SPEED_FACTOR);

        invalidate();
    }

    /**
     * Zero duration makes the next computeScroll land on the destination in one step.
     */
    private void quickScrollTo(int destX, int destY) {
        int scrollX = mViewContent.getScrollX();
        int deltaX = destX - scrollX;

        mScroller.startScroll(scrollX, 0, deltaX, 0, 0);

        invalidate();
    }

    /**
     * A null params object leaves everything as it was. Colors equal to INVALID_COLOR keep the
     * current values, while the selector, widths and thresholds are always replaced, so a null
     * selector turns off the selector looks.
     */
    private void updateParams(SlideViewParams params) {
        if (params == null) {
            return;
        }

        mHolderWidth = params.getWidth();
        mLeftSpaceWidth = params.getLeftSpaceWidth();

        CharSequence text = params.getText();
        if (text != null) {
            mTextView.setText(text);
        }

        mSelector = params.getSelector();

        // The normal color is applied as the background right away, while the pressed color is
        // only stored.
        if (params.getBgColor() != INVALID_COLOR) {
            mBgColor = params.getBgColor();
            setBackgroundColor(mBgColor);
        }
        if (params.getBgPressedColor() != INVALID_COLOR) {
            mBgPressedColor = params.getBgPressedColor();
        }
        mLeftSlideThreshold = params.getLeftSlideThreshold();
        mRightSlideThreshold = params.getRightSlideThreshold();
        if (params.getShowText()) {
            mTextView.setVisibility(VISIBLE);
        } else {
            mTextView.setVisibility(GONE);
        }
    }

    /**
     * Loads the bounce and check-box animation values from resources, replacing the field
     * defaults.
     */
    private void initAnimParams() {
        BOUNCE_ANIM_DISTANCE = mContext.getResources().getDimensionPixelSize(
                R.dimen.listview_x_bounce_left_distance);
        BOUNCE_ANIM_RUSH_DURATION = mContext.getResources().getInteger(
                R.integer.config_list_bounce_left_rush_time);
        BOUNCE_ANIM_BACK_DURATION = mContext.getResources().getInteger(
                R.integer.config_list_bounce_left_back_time);
        // The float factor is read through the zui Resources wrapper around the context's
        // resources.
        Resources resources = new Resources();
        resources.setRealObject(mContext.getResources());
        BOUNCE_ANIM_FACTOR_BASE = resources.getFloat(
                R.dimen.listview_x_slide_bounce_factor);
        EDIT_ANIM_CHECK_START_MARGIN = mContext.getResources().getDimensionPixelSize(
                R.dimen.listview_x_check_margin);
        // The check box ends at the list item's start padding, or -1 if the theme did not define
        // it.
        EDIT_ANIM_CHECK_END_MARGIN = LISTVIEW_PADDING_START;
    }

    // configures the elastic title animation
    private void initAnimTextView(android.widget.TextView textView) {
        // The cast below fails unless the given view is an AnimTextView.
        ElasticInterpolator interpolator = new ElasticInterpolator(ElasticInterpolator.EASE_OUT);
        interpolator.p(2.8f).a(1.2f);
        AnimTextView text = (AnimTextView) textView;
        text.setDuration(SLIDE_TITLE_ANIMATION_DURATION);
        text.setInterpolator(interpolator);
        text.setCameraDistance(SLIDE_TITLE_CAMERA_DISTANCE);
    }

    /**
     * The layout must be inflated before any lookup, and updateParams runs only after mTextView
     * exists because it sets its text and visibility.
     */
    private void initView(SlideViewParams params) {
        mContext = getContext();
        mScroller = new Scroller(mContext);
        setOrientation(HORIZONTAL);

        View.inflate(mContext, params.getLayoutResource(), this);
        mViewContent = (LinearLayout) findViewById(R.id.slideview_content);
        mDividerView = (ImageView) findViewById(R.id.divider);
        mTextView = (android.widget.TextView) findViewById(R.id.slideview_title);
        // This default title is replaced only when the params carry text.
        mTextView.setText(CommonUtils.getAndroidInternalResString("delete", "delete"));

        // The title's parent is the panel whose on-screen bounds handleSlideOutItemClick tests.
        mHolder = (RelativeLayout) mTextView.getParent();

        mCheckBox = (CheckBox) findViewById(R.id.slideview_check);
        mCheckBox.setOnCheckedChangeListener(this);
        mSpace = findViewById(R.id.slideview_space);
        mDownSpace = findViewById(R.id.slideview_down_space);

        updateParams(params);

        mBgFocusedColor = mContext.getResources().getColor(R.color.list_item_background_focused_not_pressed_zui);

        // bounce animation for left menu begin
        initAnimParams();
        // bounce animation for left menu end
    }

    /**
     * With width 200 and thresholds 20 on the left and 30 on the right: an offset of 10 gives OFF,
     * 50 or -40 gives START_SCROLL, and 200 gives ON. The listener is told only when the result
     * differs from the stored status.
     */
    private void updateSlidingStatus(int destX) {
        int status;
        if (destX >= mHolderWidth) {
            status = SLIDE_STATUS_ON;
        } else if (destX <= mLeftSlideThreshold && destX >= -mRightSlideThreshold) {
            status = SLIDE_STATUS_OFF;
        } else {
            status = SLIDE_STATUS_START_SCROLL;
        }

        if (status != mSlidingStatus) {
            mSlidingStatus = status;
            if (mOnSlideListener != null) {
                mOnSlideListener.onSlide(this, mSlidingStatus);
            }
        }
    }

    /**
     * Plays a view animation that moves the content from fromX back to 0 with a bouncing curve
     * over the platform's medium animation time.
     */
    private void startSlideAnimation(int fromX) {
        mViewContent.clearAnimation();
        int bounceDuration = getContext().getResources().getInteger(
                android.R.integer.config_mediumAnimTime);

        // translate
        Animation translate = new TranslateAnimation(
                fromX, 0, 0, 0);
        translate.setInterpolator(new BounceInterpolator());
        translate.setDuration(bounceDuration);

        // start display effect
        mViewContent.startAnimation(translate);
    }

    // bounce animation for left menu begin

    /**
     * Bounce animation for left menu
     *
     * @param distance
     */
    public void startBounceAnimation(int distance) {
        // Distance and speed scale with how far the left space was exposed: distance 60 with a
        // space width of 120 gives an overshoot of 0.5 × BOUNCE_ANIM_DISTANCE and a deceleration
        // factor of 0.5 × BOUNCE_ANIM_FACTOR_BASE.
        AnimatorSet animatorSet = new AnimatorSet();
        float bounceLeft = distance / (float) mLeftSpaceWidth
                * BOUNCE_ANIM_DISTANCE;
        float factor = distance / (float) mLeftSpaceWidth * BOUNCE_ANIM_FACTOR_BASE;

        // rush animator
        Animator rushAnimator = ObjectAnimator.ofFloat(mViewContent,
                View.TRANSLATION_X, distance, -bounceLeft);
        // The first phase moves the content from the released offset past 0 by the overshoot.
        rushAnimator.setDuration(BOUNCE_ANIM_RUSH_DURATION);
        rushAnimator.setInterpolator(new DecelerateInterpolator(factor));

        // bounce back animator
        Animator backAnimator = ObjectAnimator.ofFloat(mViewContent,
                View.TRANSLATION_X, -bounceLeft, 0);
        backAnimator.setDuration(BOUNCE_ANIM_BACK_DURATION);
        backAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // play animation
        animatorSet.play(rushAnimator).before(backAnimator);
        // The two phases run one after the other: the overshoot, then a return to 0 translation.
        animatorSet.start();
    }
    // bounce animation for left menu end

    private static Property<SlideView, Integer> CHECK_PADDING = new IntProperty<SlideView>("CheckPadding") {
        @Override
        public Integer get(SlideView object) {
            return object.mCurrentPadding;
        }

        @Override
        public void setValue(SlideView object, int value) {
            // Each animation frame sets the leading margin for the current layout direction and
            // reassigns the params so the box is laid out again.
            object.mCurrentPadding = value;
            // update measure
            MarginLayoutParams lp = (MarginLayoutParams) object.mCheckBox.getLayoutParams();
            if (object.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                lp.rightMargin = value;
            } else {
                lp.leftMargin = value;
            }
            object.mCheckBox.setLayoutParams(lp);
        }
    };


    /**
     * Keeps mTranslateX and the child's translation in step while animating, so
     * onRequireTouchEvent continues from the value shown on screen.
     */
    private static Property<SlideView, Integer> LEFT_SLIDING = new IntProperty<SlideView>("LeftSliding") {
        @Override
        public Integer get(SlideView object) {
            return object.mTranslateX;
        }

        @Override
        public void setValue(SlideView object, int value) {
            object.mTranslateX = value;
            // update measure; without a content view there is nothing to move
            if (object.mChildView != null) {
                object.mChildView.setTranslationX(value);
            }
        }
    };
}
