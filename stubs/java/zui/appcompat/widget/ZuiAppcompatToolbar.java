// Stands in for the phone maker's framework toolbar: an androidx Toolbar that takes the zui style through zui.appcompat.widget.Toolbar.
package zui.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ZuiAppcompatToolbar extends androidx.appcompat.widget.Toolbar {

    public ZuiAppcompatToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Toolbar style = new Toolbar();
        style.setRealObject(this);
        style.setParentContext(context);
        style.updateZuiStyle();
    }
}
