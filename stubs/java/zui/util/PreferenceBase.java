// Stands in for the phone maker's framework helper behind its preference rows: it keeps a row's padding and activated state.
package zui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps the start/end padding and the activated state of one preference and applies them to the
 * row view it is given. Rows are rebuilt or rebound through the callback when the padding changes.
 */
public class PreferenceBase {

    public interface PreferenceCallback {
        void refreshSelf();
    }

    private static final int UNSET = -1;

    private final PreferenceCallback mCallback;
    private int mPaddingStart = UNSET;
    private int mPaddingEnd = UNSET;
    private boolean mActivated;

    public PreferenceBase(PreferenceCallback callback) {
        mCallback = callback;
    }

    /** Takes android:paddingStart and android:paddingEnd from the preference's XML or style. */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.paddingStart, android.R.attr.paddingEnd},
                defStyleAttr, defStyleRes);
        mPaddingStart = a.getDimensionPixelSize(0, UNSET);
        mPaddingEnd = a.getDimensionPixelSize(1, UNSET);
        a.recycle();
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mPaddingStart = paddingStart;
        mPaddingEnd = paddingEnd;
        mCallback.refreshSelf();
    }

    public void setActivated(View row, boolean activated) {
        mActivated = activated;
        if (row != null) {
            row.setActivated(activated);
        }
    }

    /** Applies the kept padding (where set) and activated state to the row. */
    public void adjustPaddings(View row) {
        if (row == null) {
            return;
        }
        row.setPaddingRelative(mPaddingStart == UNSET ? row.getPaddingStart() : mPaddingStart,
                row.getPaddingTop(),
                mPaddingEnd == UNSET ? row.getPaddingEnd() : mPaddingEnd,
                row.getPaddingBottom());
        row.setActivated(mActivated);
    }

    public void onCreateView(View row) {
        setActivated(row, mActivated);
    }

    public void onBindView(View row) {
        setActivated(row, mActivated);
    }
}
