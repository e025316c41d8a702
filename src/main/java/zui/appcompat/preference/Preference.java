/*
 * Puts the basic androidx preference into a custom row layout and hands padding and
 * activated-state handling to a PreferenceBase helper. Each constructor runs the superclass first
 * and then init, which sets the layout and passes the style attributes to the helper. Every bind
 * records the row's root view so setActivated can reach it. The helper asks for a rebind through
 * refreshSelf.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class Preference extends androidx.preference.Preference {
    /**
     * The helper's only way back into this preference; notifyChanged asks the attached adapter to
     * rebind this row.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    /**
     * Row view from the latest bind; null until the first bind.
     */
    private View mRootView;

    public Preference(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View iconView = holder.findViewById(android.R.id.icon);
        // A hidden icon gets a zero end margin; the cast assumes a LinearLayout parent.
        if ((iconView != null) && (iconView.getVisibility() != View.VISIBLE)){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)iconView.getLayoutParams();
            layoutParams.setMarginEnd(0);
            iconView.setLayoutParams(layoutParams);
        }
        if(holder != null){
            mRootView = holder.itemView;
        }
        // Runs on every bind, so the helper acts on whichever view currently shows this
        // preference.
        mBase.adjustPaddings(mRootView);
    }

    /**
     * Runs after the superclass constructor, so this layout replaces any set from XML attributes.
     */
    private void init(Context context,AttributeSet attrs, int defStyleAttr, int defStyleRes){
        setLayoutResource(R.layout.preference_appcompat_zui);
        mBase.init(context,attrs,defStyleAttr,defStyleRes);
    }

    public void setActivated(boolean activated) {
        // Before the first bind, this passes a null view to the helper.
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingHorizontalStart, int paddingHorizontalEnd){
        mBase.setPreferencePadding(paddingHorizontalStart,paddingHorizontalEnd);
    }
}
