/*
 * Wraps the platform Preference so that each constructor also hands its arguments to a
 * PreferenceBase helper. The helper adjusts the paddings of the created row and applies later
 * activation and padding changes to it. It gets a callback that calls notifyChanged, so it can ask
 * the list to re-render this row.
 */
package zui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zui.util.PreferenceBase;

/**
 * The Zui implement for Android Preference.
 * 
 * @see android.preference.Preference
 *
 */
public class Preference extends android.preference.Preference {

    /**
     * Built during field initialization, before any constructor body runs, so mBase already exists
     * when each constructor calls init; refreshSelf routes the helper's refresh requests to
     * notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(
            new PreferenceBase.PreferenceCallback() {

                @Override
                public void refreshSelf() {
                    notifyChanged();
                }
            });

    /**
     * Holds the view from the latest onCreateView and is null until that first runs; setActivated
     * hands this view to mBase, so activation before creation passes null.
     */
    private View mRootView;

    public Preference(Context context) {
        super(context);
        mBase.init(context, null, 0, 0);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBase.init(context, attrs, 0, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBase.init(context, attrs, defStyle, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mBase.init(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mRootView = super.onCreateView(parent);
        // Paddings are adjusted once per created view, right after the superclass inflates it and
        // before it is returned.
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }

    protected boolean autoAdjustHeight() {
        return false;
    }
}
