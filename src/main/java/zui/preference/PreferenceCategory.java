/*
 * Replaces the platform category row with one inflated from its own layout resource. That resource
 * is read from a themed attribute set, with a fallback layout. The chosen layout is kept in
 * mLayoutId, so setLayoutResource and getLayoutResource bypass the platform's own field, and
 * onCreateView inflates from it. On bind the row hides title, summary or divider depending on
 * which text is showing, and a PreferenceBase helper adjusts paddings and handles activation.
 */
package zui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceCategory extends android.preference.PreferenceCategory {

    private PreferenceBase mBase = new PreferenceBase(
            new PreferenceBase.PreferenceCallback() {

                @Override
                public void refreshSelf() {
                    notifyChanged();
                }
            });

    private Context mContext;
    private int mLayoutId;
    private View mRootView;

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // Attributes come from PreferenceCategoryX with the caller's default style; without
        // android:layout the row falls back to preference_category_x, and it is not selectable
        // unless android:selectable says so.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PreferenceCategoryX, defStyleAttr, defStyleRes);
        mLayoutId = a.getResourceId(R.styleable.PreferenceCategoryX_android_layout,
                R.layout.preference_category_x);
        setSelectable(a.getBoolean(R.styleable.PreferenceCategoryX_android_selectable, false));
        // The TypedArray is recycled once both values are read; none of its values are used after
        // this.
        a.recycle();

        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        // Supplies preferenceCategoryXStyle as the default style attribute; the one-argument form
        // passes null attrs, so every constructor ends in the four-argument one.
        this(context, attrs, R.attr.preferenceCategoryXStyle);
    }

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    @Override
    public void setLayoutResource(int layoutResId) {
        // Stored here only and not passed to super, so onCreateView below is what uses it.
        mLayoutId = layoutResId;
    }

    @Override
    public int getLayoutResource() {
        return mLayoutId;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the parent only supplies layout params, and the row is returned
        // unattached.
        mRootView = layoutInflater.inflate(mLayoutId, parent, false);
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        View dividerView = view.findViewById(R.id.divider);

        // Precedence: a visible summary hides title and divider; otherwise a visible title hides
        // summary and divider; only when neither is visible does the divider show. Visibility here
        // is what super.onBindView left, e.g. a set title with no summary text hides summary and
        // divider.
        if (summaryView != null && summaryView.getVisibility() == View.VISIBLE) {
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
            // A custom layout may have no R.id.divider.
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
        } else if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            if (summaryView != null) {
                summaryView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
        } else if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
        }

    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }
}
