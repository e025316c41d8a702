/*
 * A switch preference with custom row and switch layouts that hands padding and activation work to
 * a PreferenceBase helper. Each bind records the row and its switch so that later setChecked and
 * setActivated calls can reach them. Before the first bind, both are null.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;
import zui.widget.Switch;

public class SwitchPreference extends androidx.preference.SwitchPreference {

    /**
     * Field initializers run after the superclass constructor returns and before init, so mBase
     * exists when init uses it. Its refresh callback calls notifyChanged to have the row rebound.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });
    private View mRootView;
    private Switch mSwitch;

    public SwitchPreference(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View img = holder.findViewById(android.R.id.icon);
        // Zeroes the end margin of a hidden icon so it leaves no gap; the cast requires the icon's
        // parent to be a LinearLayout.
        if (img != null && img.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
            lp.setMarginEnd(0);
            img.setLayoutParams(lp);
        }
        if (null != holder) {
            mRootView = holder.itemView;
            if (null != mRootView) {
                View sw = mRootView.findViewById(android.R.id.switch_widget);
                // Only a zui Switch is kept; any other widget leaves mSwitch at its previous
                // value.
                if (null != sw  && sw instanceof Switch) {
                    mSwitch = (Switch) sw;
                }
            }
        }
        mBase.adjustPaddings(mRootView);
    }

    @Override
    public void setChecked(boolean checked) {
        if (null != mSwitch) {
            // This is set before super.setChecked changes the state; before the first bind there
            // is no switch and nothing is forced.
            mSwitch.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    public void setChecked(boolean checked, boolean vibrate) {
        // With vibrate false, nothing is set on the switch, so it keeps whatever setting it
        // already had.
        if (null != mSwitch && vibrate) {
            mSwitch.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    public void setActivated(boolean activated) {
        // mRootView is null until the first bind.
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        setWidgetLayoutResource(R.layout.preference_widget_switch_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }
}
