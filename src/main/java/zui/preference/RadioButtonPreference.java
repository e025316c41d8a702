/*
 * A two-state preference drawn from its own radio-button row layout. On bind it copies the
 * inherited checked state onto the view at button1 when that view is Checkable. Padding and
 * activation go through a PreferenceBase helper, which also gets a notifyChanged callback.
 */
package zui.preference;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import zui.platform.R;
import zui.util.PreferenceBase;

public class RadioButtonPreference extends TwoStatePreference {

    private PreferenceBase mBase = new PreferenceBase(
            new PreferenceBase.PreferenceCallback() {

                @Override
                public void refreshSelf() {
                    notifyChanged();
                }
            });

    private View mRootView;

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Set after super, so this layout replaces whatever the style chose, and before any view
        // is created.
        setLayoutResource(R.layout.preference_radiobutton_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        // Defaults to the platform preferenceStyle attribute when only attrs are given.
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public RadioButtonPreference(Context context) {
        this(context, null);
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
        View checkableView = view.findViewById(android.R.id.button1);
        // The layout must put a Checkable at button1; otherwise nothing is set on the view, though
        // isChecked still holds the state.
        if (checkableView != null && checkableView instanceof Checkable) {
            ((Checkable)checkableView).setChecked(isChecked());
        }
    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }
}
