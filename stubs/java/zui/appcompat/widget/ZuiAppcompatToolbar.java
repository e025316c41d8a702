// Stands in for the phone maker's framework toolbar: an androidx Toolbar that takes the zui style through zui.appcompat.widget.Toolbar.
package zui.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ZuiAppcompatToolbar extends androidx.appcompat.widget.Toolbar {

    public ZuiAppcompatToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateZuiStyle();
    }

    /** The navigation (up) button is made after the constructor and added with its icon: it takes the zui style then. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof ImageButton) updateZuiStyle();
    }

    private void updateZuiStyle() {
        Toolbar style = new Toolbar();
        style.setRealObject(this);
        style.setParentContext(getContext());
        style.updateZuiStyle();
    }
}
