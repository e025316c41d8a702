package zui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zui.platform.R;

/**
 * This extends the {@link Preference}. It shows a forward arrow as its
 * widget, for items which lead the user to sub-menus.
 */
public class PreferenceWithArrow extends Preference {

    /**
     * These are static and shared by all instances. Each construction overwrites them from the
     * resources of that instance's context.
     */
    private static int TITLE_MAX_LENGTH = 0;
    private static int TITLE_WITH_ICON_MAX_LENGHT = 0;

    private LinearLayout mWidgetFrame;
    private int mWidgetVisibility;
    private int mSummaryLocation;
    /**
     * mSummaryLocation starts at 0, so a new row shows its summary on the right.
     */
    public static int LOCATION_RIGHT = 0;
    public static int LOCATION_BOTTOM = 1;

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreferenceWithArrow(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout is picked on each view creation. setSummaryLocation therefore affects only
        // rows created after the call.
        if (mSummaryLocation == LOCATION_RIGHT) {
            setLayoutResource(R.layout.zui_preference_label);
        } else {
            setLayoutResource(R.layout.preference_zui);
        }

        setWidgetLayoutResource(R.layout.preference_widget_forward);
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View title = view.findViewById(android.R.id.title);
        mWidgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        if (mWidgetFrame != null) {
            mWidgetFrame.setVisibility(mWidgetVisibility);
        }

        if(title != null) {
            View iconView = view.findViewById(android.R.id.icon);
            // The title width is capped tighter when a visible icon takes up space in the row.
            int maxWidth = iconView != null && iconView.getVisibility() == View.VISIBLE
                    ? TITLE_WITH_ICON_MAX_LENGHT
                    : TITLE_MAX_LENGTH;

            if(title instanceof TextView) {
                ((TextView) title).setMaxWidth(maxWidth);
            }
        }
    }

    /**
     * Set where the summary is shown, {@link #LOCATION_RIGHT} or
     * {@link #LOCATION_BOTTOM}. Takes effect when the view is created.
     *
     * @param location The new summary location of the preference.
     */
    public void setSummaryLocation(int location) {
        mSummaryLocation = location;
    }

    public int getSummaryLocation() {
        return mSummaryLocation;
    }

    public void setWidgetVisibility(int widgetVisibility) {
        // Applied at once only if a row has already been bound, and to every row at its bind.
        // mWidgetFrame is the frame from the most recent bind.
        mWidgetVisibility = widgetVisibility;

        if(mWidgetFrame != null) {
            mWidgetFrame.setVisibility(widgetVisibility);
        }
    }

    public int getWidgetVisibility() {
        return mWidgetVisibility;
    }

    private void init(Context context) {
        TITLE_MAX_LENGTH = context.getResources()
                .getDimensionPixelSize(R.dimen.preference_title_maxWidth);
        TITLE_WITH_ICON_MAX_LENGHT = context.getResources()
                .getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon);
    }
}
