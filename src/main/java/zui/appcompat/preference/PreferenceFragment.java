/*
 * Preference list screen that routes dialog preferences to matching dialog fragments and adds an
 * elastic pull effect to its RecyclerView. A touch listener attached in onViewCreated watches
 * gestures without consuming them. Each vertical move goes through scaleHeight and canPull, which
 * pick a pulling mode at the list edge, update the signed mPullDistance with clamping, and shift
 * the list by a third of it. On release or cancel, an ObjectAnimator drives the HEADER_HEIGHT
 * property from the current distance back to 0 through the same scaleHeight path, and the end of
 * the animation clears the mode.
 */
package zui.appcompat.preference;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import zui.platform.R;

/**
 * Shows a hierarchy of preferences as a list, with a pull-to-stretch effect on the list
 * when it is dragged past its top or bottom edge.
 */
public class PreferenceFragment extends androidx.preference.PreferenceFragment {
    private static final String TAG = "PreferenceFragment";
    private static final boolean DEBUG_TOUCH = true;

    /**
     * Pulling mode: -1 none, 0 pulled down at the top, 1 pulled up at the bottom, 2 pulled up
     * while both edges are visible.
     */
    private int mPullingMode = -1;
    private boolean mPullAnimEnabled = true;
    private boolean mEnableStretch = false;
    private int mPointerId = MotionEvent.INVALID_POINTER_ID;
    private ObjectAnimator mHeaderAnim;
    private int mLastY;
    private int mPullStartX;
    private int mPullStartY;
    /**
     * Signed pull distance in pixels: positive when pulled down at the top, negative when pulled
     * up at the bottom, and kept within plus or minus ITEM_PULL_MAX_DISTANCE by canPull.
     */
    private int mPullDistance;
    private RecyclerView mRecyclerView;

    /**
     * Last value the animator wrote through HEADER_HEIGHT, used to turn each absolute animated
     * value into a step.
     */
    private int mLastPosition;
    private static Property<PreferenceFragment, Integer> HEADER_HEIGHT = new IntProperty<PreferenceFragment>("HeaderHeight") {
        @Override
        public Integer get(PreferenceFragment preferenceFragment) {
            return preferenceFragment.mLastPosition;
        }
        @Override
        public void setValue(PreferenceFragment preferenceFragment, int height) {
            // The delta is passed on, but scaleHeight with fromTouchEvent false ignores it and
            // translates by the new mPullDistance directly.
            int delta = height - preferenceFragment.mLastPosition;
            preferenceFragment.mLastPosition = height;
            preferenceFragment.mPullDistance = height;
            preferenceFragment.scaleHeight(delta, false);
        }
    };
    private int ITEM_PULL_MAX_DISTANCE = 150;
    private final int MAX_ITEM_HEIGHT_RATIO = 40;
    private final int ITEM_PULL_DISTANCE_EACH_MOVE = 12;
    private final int INFINITE_PULL_DISTANCE_DECREMENT = 50;
    private int HEADER_BACK_ANIM_DURATION = 300;
    private final int MIN_FLING_VELOCITY = 5000;
    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            int x = (int)e.getRawX();
            int y = (int)e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A snap-back still running stops here, so it does not act during this gesture.
                    if (mHeaderAnim != null) {
                        mHeaderAnim.cancel();
                    }
                    mPullStartX = x;
                    mPullStartY = y;
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The step since the previous event drives the stretch; the totals since
                    // ACTION_DOWN only decide whether the gesture is mainly vertical, so a drag of
                    // 30 px down and 80 px sideways is ignored.
                    int deltaY = y - mLastY;
                    mLastY = y;
                    if (isPullAnimationAllowed()) {
                        int deltaYTotal = y - mPullStartY;
                        int deltaXTotal = x - mPullStartX;
                        if (Math.abs(deltaYTotal) > Math.abs(deltaXTotal)) {
                            scaleHeight(deltaY, true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isPullAnimationAllowed())
                        startFinishAnimate();
                    mLastY = 0;
                    mPullStartX = 0;
                    mPullStartY = 0;
                    mPointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (isPullAnimationAllowed())
                        startFinishAnimate();
                    mPointerId = MotionEvent.INVALID_POINTER_ID;
            }
            // Never intercepts, so the RecyclerView still scrolls normally while this listener
            // only watches.
            return false;
        }};
    private Animator.AnimatorListener mListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            // Clears the mode so the next pull picks its edge afresh.
            resetPullingMode();
        }
        @Override
        public void onAnimationRepeat(Animator animation) {}
        @Override
        public void onAnimationStart(Animator animation) {}
    };
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    public PreferenceFragment() {}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}

    @Override
    public void onDisplayPreferenceDialog(androidx.preference.Preference preference) {
        boolean handled = false;
        // The callback fragment and then the activity get the first chance to show the dialog; a
        // built-in dialog fragment is created here only if neither handles it.
        if (this.getCallbackFragment() instanceof androidx.preference.PreferenceFragment.OnPreferenceDisplayDialogCallback) {
            handled = ((androidx.preference.PreferenceFragment.OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference);
        }
        if (!handled && getActivity() instanceof androidx.preference.PreferenceFragment.OnPreferenceDisplayDialogCallback) {
            handled = ((androidx.preference.PreferenceFragment.OnPreferenceDisplayDialogCallback) getActivity())
                    .onPreferenceDisplayDialog(this, preference);
        }
        if (handled) {
            return;
        }
        // check if dialog is already showing
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        DialogFragment f;
        if (preference instanceof androidx.preference.EditTextPreference) {
            f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.ListPreference) {
            f = ListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragment.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Tried to display dialog for unknown "
                    + "preference type. Did you forget to override onDisplayPreferenceDialog()?");
        }
        // The target fragment lets the dialog reach this fragment to look up the preference by the
        // key it was given.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources res = getActivity().getResources();
        ITEM_PULL_MAX_DISTANCE = res.getDimensionPixelSize(R.dimen.listview_x_pull_max_distance);
        HEADER_BACK_ANIM_DURATION = res.getInteger(R.integer.config_list_header_anim_time);
        mRecyclerView = getListView();
        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(mOnItemTouchListener);
        }
    }

    private boolean isPullAnimationAllowed() {
        return mPullAnimEnabled;
    }

    /**
     * Set the enable state of Animation
     * @param enabled when it set to true, the list will scale the size
     */
    public void setPullAnimEnabled(boolean enabled) {
        mPullAnimEnabled = enabled;
    }

    private void createHeaderAnim() {
        // Starting mLastPosition at mPullDistance makes the animator's first step a delta of zero.
        mLastPosition = mPullDistance;
        mHeaderAnim = ObjectAnimator.ofInt(this, HEADER_HEIGHT, mPullDistance, 0);
        mHeaderAnim.setDuration(HEADER_BACK_ANIM_DURATION);
        mHeaderAnim.setInterpolator(new DecelerateInterpolator());

        mHeaderAnim.addListener(mListener);
    }

    private void startHeaderAnim() {
        if (mHeaderAnim != null) {
            mHeaderAnim.start();
        }
    }

    private void startFinishAnimate() {
        if (mPullDistance != 0) {
            createHeaderAnim();
            startHeaderAnim();
        }
    }

    private boolean isTop() {
        // True only when adapter item 0 is attached as the first child and its top is not above
        // the top padding, that is, when the list is scrolled fully up.
        View topView = mRecyclerView.getChildAt(0);
        if (topView != null && mRecyclerView.getChildAdapterPosition(topView) == 0) {
            return topView.getTop() >= mRecyclerView.getPaddingTop();
        }
        return false;
    }

    private boolean isBottom() {
        View topView = mRecyclerView.getChildAt(0);
        View bottomView = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
        // The first attached child's position plus the child count equals the item count only when
        // the last item is attached, and then its bottom must lie within the bottom padding; for
        // example, positions 7 to 11 with 12 items give 7 + 5 = 12.
        if (bottomView != null
                && mRecyclerView.getChildAdapterPosition(topView)
                + mRecyclerView.getChildCount() == mRecyclerView.getAdapter().getItemCount()) {
            return bottomView.getBottom() <= mRecyclerView.getHeight() - mRecyclerView.getPaddingBottom();
        }
        return false;
    }

    /**
     * A mode is chosen only while mPullDistance is 0, so it stays fixed for the rest of a pull
     * until reset. A downward move at the top gives 0, and an upward move at the bottom gives 1,
     * or 2 when the top is also showing, as with a list shorter than the view.
     */
    private void setPullingMode(int deltaY) { // deltaY: mainly positive value, when the top of the view to move down
        //there are three pulling mode: top, bottom, infinite
        if (deltaY > 0 && isTop()
                && mPullDistance == 0) {
            mPullingMode = 0;
        }
        if (deltaY < 0 && isBottom()
                && mPullDistance == 0
                && !isTop()) {
            mPullingMode = 1;
        }
        if (deltaY < 0 && mPullDistance == 0 && isBottom() && isTop()) {
            mPullingMode = 2;
        }
    }

    private void resetPullingMode() {
        mPullingMode = -1;
    }

    //when the pull action is allow to scroll the list
    private boolean canPull(int deltaY) {
        setPullingMode(deltaY);
        boolean topPulling = mPullingMode == 0;
        boolean bottomPulling = mPullingMode == 1;
        boolean infinitePulling = mPullingMode == 2;
        if (mPullingMode == -1) return false; //if the list is not at top or bottom
        if (deltaY == 0) return false; // nothing changed
        // At the limit, further moves in the pull direction are rejected, but moves back toward
        // rest still pass.
        if (topPulling && mPullDistance >= ITEM_PULL_MAX_DISTANCE && deltaY > 0) {
            return false;
        }
        if (bottomPulling && mPullDistance <= -ITEM_PULL_MAX_DISTANCE && deltaY < 0) {
            return false;
        }

        // the further the list is already pulled, the more each move is damped
        int absPullDistance = Math.abs(mPullDistance);
        // Integer division: with 150 px already pulled, 150 / 40 = 3, 3 / 50 = 0, and adding 1
        // gives 1, so the step is undamped; a divisor of 2 needs at least 2000 px.
        int PullDistanceDecrement = absPullDistance / MAX_ITEM_HEIGHT_RATIO / INFINITE_PULL_DISTANCE_DECREMENT + 1;
        if (topPulling) {
            if (mPullDistance >= 0) {
                //pull down to scale list
                if (deltaY > 0) {
                    mPullDistance += (deltaY / PullDistanceDecrement);
                } else {
                    // Moves back toward the edge are applied in full, and the result is then
                    // clamped to the range 0 through ITEM_PULL_MAX_DISTANCE.
                    mPullDistance += deltaY;
                }
                if (mPullDistance > ITEM_PULL_MAX_DISTANCE) {
                    mPullDistance = ITEM_PULL_MAX_DISTANCE;
                } else if (mPullDistance < 0) {
                    mPullDistance = 0;
                }
            }
        }
        //when the top and the bottom are both in edge, it is infinite pulling
        if (bottomPulling || infinitePulling) {
            // Mirror of the top case: upward steps are divided, downward ones are applied in full,
            // and the distance is clamped to the range -ITEM_PULL_MAX_DISTANCE through 0.
            if (deltaY < 0) {
                mPullDistance = mPullDistance + (deltaY / PullDistanceDecrement);
            } else {
                mPullDistance = mPullDistance + deltaY;
            }
            if (mPullDistance < -ITEM_PULL_MAX_DISTANCE) {
                mPullDistance = -ITEM_PULL_MAX_DISTANCE;
            } else if (mPullDistance > 0) {
                mPullDistance = 0;
            }
        }
        return true;
    }

    private void scaleHeight(int deltaY, boolean fromTouchEvent) {
        if (fromTouchEvent) {
            // Touch moves must pass canPull, which also updates mPullDistance; animator steps skip
            // it because the animator has already set the distance.
            if (!canPull(deltaY)) {
                return;
            }
        }
        // With mEnableStretch set, only the both-edges mode moves the list.
        if (mEnableStretch) {
            if (mPullingMode != 2){
                return;
            }
        }
        // The list moves a third of the pull: 150 px pulled down shifts it 50 px down, and -150
        // shifts it 50 px up.
        int translateBy = mPullDistance / 3;
        mRecyclerView.setTranslationY(translateBy);

        // Back at rest, the mode is cleared so the next gesture can choose another edge.
        if (mPullDistance == 0) {
            resetPullingMode();
        }
    }

}
