/*
 * Shows a preference row with a forward arrow widget and a width-capped title, and picks one of
 * two row layouts by summary location. Construction loads two width caps and the default layouts.
 * Each bind reselects the row layout, applies the stored widget visibility to the bound frame, and
 * caps the title by whether an icon shows. The visibility setter also updates the last bound frame
 * at once.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.PreferenceViewHolder;

import zui.platform.R;

public class PreferenceWithArrow extends Preference {
    /**
     * Defaults to 0, which equals LOCATION_RIGHT, so the label layout is used until another
     * location is set.
     */
    private int mSummaryLocation;
    public static int LOCATION_RIGHT = 0;
    public static int LOCATION_BOTTOM = 1;
    /**
     * Defaults to 0, which is View.VISIBLE, so the arrow frame shows unless it is hidden.
     */
    private int mWidgetVisibility;
    private View mWidgetFrame;
    /**
     * Static, so every construction overwrites the caps for all instances with the values from its
     * own context's resources.
     */
    private static int TITLE_MAX_LENGTH;
    private static int TITLE_WITH_ICON_MAX_LENGHT;

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

    public void init(Context context) {
        TITLE_MAX_LENGTH = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth);
        TITLE_WITH_ICON_MAX_LENGHT = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon);
        setLayoutResource(R.layout.zui_preference_label);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // This only changes the resource for rows inflated later; the row in this holder keeps the
        // layout it was inflated with.
        setLayoutForSummaryLocation();

        setWidgetLayoutResource(R.layout.preference_widget_forward);
        mWidgetFrame = holder.findViewById(android.R.id.widget_frame);
        if (mWidgetFrame != null) {
            mWidgetFrame.setVisibility(mWidgetVisibility);
        }
        View titleTextView = holder.findViewById(android.R.id.title);

        if (null != titleTextView) {
            int titleMaxWidth = TITLE_MAX_LENGTH;
            View img = holder.findViewById(android.R.id.icon);
            // A shown icon takes room, so the title gets the separate with-icon cap; a hidden or
            // absent icon leaves the plain cap.
            if (img != null && img.getVisibility() == View.VISIBLE) {
                titleMaxWidth = TITLE_WITH_ICON_MAX_LENGHT;
            }
            if (titleTextView instanceof AppCompatTextView) {
                ((AppCompatTextView) titleTextView).setMaxWidth(titleMaxWidth);
            } else if (titleTextView instanceof TextView) {
                ((TextView) titleTextView).setMaxWidth(titleMaxWidth);
            }
        }
    }

    public void setSummaryLocation(int location) {
        mSummaryLocation = location;
        // Rows inflated from now on, the first one included, take the layout for this location.
        setLayoutForSummaryLocation();
    }

    private void setLayoutForSummaryLocation() {
        // Any value other than LOCATION_RIGHT picks preference_zui, whether or not it is
        // LOCATION_BOTTOM.
        if (mSummaryLocation == LOCATION_RIGHT) {
            setLayoutResource(R.layout.zui_preference_label);
        } else {
            setLayoutResource(R.layout.preference_zui);
        }
    }

    public int getSummaryLocation() {
        return mSummaryLocation;
    }

    /**
     * Before the first bind there is no frame, so the value is only stored; each bind applies it.
     */
    public void setWidgetVisibility(int visibility) {
        mWidgetVisibility = visibility;
        if (mWidgetFrame != null) {
            mWidgetFrame.setVisibility(visibility);
        }
    }

    public int getWidgetVisibility() {
        return mWidgetVisibility;
    }
}
