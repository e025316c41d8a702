/*
 * Preference category whose row shows either its summary or its title, never both, and shows a
 * divider only when neither is visible. The constructor reads the layout and selectable settings
 * from the PreferenceCategoryX styleable. A PreferenceBase helper is set up at the end of
 * construction and then adjusts paddings and activation on the row view captured at each bind.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {

    /**
     * Row view from the most recent bind. It is null until the first bind and is passed to
     * PreferenceBase for padding and activation.
     */
    private View mRootView;
    /**
     * The callback lets the helper ask for this row to be rebound through notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {

        @Override
        public void refreshSelf() {
            PreferenceCategory.this.notifyChanged();
        }
        
    });
    
    private int mLayoutId;

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceCategoryXStyle);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCategoryX,
                defStyleAttr, defStyleRes);
        
        // Falls back to preference_category_x when no layout is given, and categories are
        // unselectable unless the attribute says otherwise.
        mLayoutId = a.getResourceId(R.styleable.PreferenceCategoryX_android_layout, R.layout.preference_category_x);
        
        boolean selectable = a.getBoolean(R.styleable.PreferenceCategoryX_android_selectable, false);
        setSelectable(selectable);
        
        a.recycle();
        
        super.setLayoutResource(mLayoutId);
        
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public void setLayoutResource(int layoutResId) {
        // Stored in mLayoutId so the field always matches the layout the superclass will inflate.
        mLayoutId = layoutResId;
        super.setLayoutResource(mLayoutId);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        
        // Any of these three views may be absent from the inflated layout, so each one is
        // null-checked below.
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        View divider = holder.findViewById(R.id.divider);
        
        // The summary takes priority: a visible summary hides the title. The divider is shown only
        // when neither text is visible. A custom layout may have no divider.
        if (summary != null && summary.getVisibility() == View.VISIBLE) {
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else if (title != null && title.getVisibility() == View.VISIBLE) {
            if (summary != null) {
                summary.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
        
        // The row view is kept so that setActivated, called outside binding, can reach it;
        // setActivated before any bind passes null to the helper.
        if (holder != null) {
            mRootView = holder.itemView;
        }
        mBase.adjustPaddings(mRootView);
    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }
    
}
