/*
 * Wraps an androidx ActionMenuView through reflection so that its hidden presenter can be fetched
 * and handed a context.
 */
package zui.appcompat.widget;

import android.content.Context;

import zui.util.ReflectClass;

public class ActionMenuView extends ReflectClass {

    /**
     * Static, so every wrapper's setRealObject writes here and all wrappers read the object that
     * was set last.
     */
    private static ActionMenuView mInstance = new ActionMenuView();
    private Context mContext;
    private ActionMenuPresenter mPresenter;

    public ActionMenuView() {
        super("androidx.appcompat.widget.ActionMenuView");
    }

    @Override
    public void setRealObject(Object obj) {
        mInstance.mRealObject = obj;
    }

    public void setParentContext(Context cxt) {
        mContext = cxt;
    }

    public void updateZuiStyle() {
        // The presenter is fetched once per wrapper; a null result, when the field is absent, is
        // retried on the next call. setParentContext must come first or the presenter gets a null
        // context.
        if (null == mPresenter) mPresenter = getMenuPresenter();
    }

    private ActionMenuPresenter getMenuPresenter() {
        ActionMenuPresenter presenter = null;
        if (null != mInstance && mInstance.hasHiddenField("mPresenter")) {
            Object obj = mInstance.getHiddenConstObject("mPresenter");
            presenter = new ActionMenuPresenter();
            presenter.setRealObject(obj);
            presenter.setParentContext(mContext);
        }
        return presenter;
    }
}
