// Stands in for the phone maker's framework switch: an android.widget.Switch that can be made to tick on every change.
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

public class Switch extends android.widget.Switch {
    private boolean mForceVibration;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With force set, each change of state gives a haptic tick, whatever the haptic settings. */
    public void setForceVibration(boolean force) {
        mForceVibration = force;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && mForceVibration) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }
}
