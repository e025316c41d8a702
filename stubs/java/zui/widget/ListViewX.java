// Stands in for the phone maker's framework pull-to-stretch list; here a plain ListView, which the library only tells apart from other lists.
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewX extends ListView {

    public ListViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
