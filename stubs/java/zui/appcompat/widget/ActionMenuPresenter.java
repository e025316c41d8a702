// Stands in for the phone maker's framework wrapper of the androidx action menu presenter (package-private there, so reached by reflection).
package zui.appcompat.widget;

import android.content.Context;

import zui.util.ReflectClass;

public class ActionMenuPresenter extends ReflectClass {
    private Context mContext;

    public ActionMenuPresenter() {
        super("androidx.appcompat.widget.ActionMenuPresenter");
    }

    public void setParentContext(Context context) {
        mContext = context;
    }
}
