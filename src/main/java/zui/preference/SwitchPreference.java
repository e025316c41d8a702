/*
 * Wraps the platform switch preference and keeps the switch from the latest bound row when that
 * switch is the zui Switch widget. It asks that switch for forced vibration before every
 * checked-state change. Padding and activation go to a PreferenceBase helper that each constructor
 * initializes.
 */
package zui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zui.util.PreferenceBase;
import zui.widget.Switch;

public class SwitchPreference extends android.preference.SwitchPreference {

    private PreferenceBase mBase = new PreferenceBase(
            new PreferenceBase.PreferenceCallback() {

                @Override
                public void refreshSelf() {
                    notifyChanged();
                }
            });

    private View mRootView;
    private Switch mSwitch;

    public SwitchPreference(Context context) {
        super(context);
        mBase.init(context, null, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBase.init(context, attrs, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBase.init(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mRootView = super.onCreateView(parent);
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View bindSwitchView = view.findViewById(android.R.id.switch_widget);
        // Only a zui Switch is kept; any other view at this id leaves mSwitch as it was, either
        // from an earlier bind or still null.
        if (bindSwitchView!= null && bindSwitchView instanceof Switch) {
            mSwitch = (Switch)bindSwitchView;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Before the first qualifying bind mSwitch is null and no flag is set; the flag is set
        // before super.setChecked applies the new state.
        if (mSwitch != null) {
            mSwitch.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }
}
