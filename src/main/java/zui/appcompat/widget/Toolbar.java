/*
 * Wraps an androidx Toolbar through reflection and restyles it with a sized transparent navigation
 * button, zero inset beside navigation, fixed title margins, title and subtitle text styles, and a
 * fixed end padding. Callers must set the real toolbar and a context before updateZuiStyle. Views
 * read from hidden fields are cached once found, and lookups that return null are retried on later
 * calls. The menu view is wrapped on a later layout pass, which then fetches its presenter.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import zui.platform.R;
import zui.util.ReflectClass;

public class Toolbar extends ReflectClass {

    /**
     * Each Toolbar wrapper reads and writes its own toolbar: mInstance is the wrapper itself.
     */
    private final Toolbar mInstance = this;
    private Context mContext;
    private ImageButton mNavButonView;
    private TextView mSubTitleTextView;
    private TextView mTitleTextView;
    private ActionMenuView mMenuView;

    public Toolbar() {
        super("androidx.appcompat.widget.Toolbar");
    }

    public void setParentContext(Context cxt) {
        mContext = cxt;
    }

    /**
     * Without a context, this throws a NullPointerException in the inset and padding steps, which
     * run on every call.
     */
    public void updateZuiStyle() {
        updateNavButton();
        updateContentInsetStartWithNavigation();
        updateTitleTextAppearance();
        updateTitleView();
        setPaddingRight();
        // Each call adds another listener. The hidden menu view may still be null here, so each
        // layout retries until it is found and wrapped once.
        if (mInstance.mRealObject != null && mInstance.mRealObject instanceof View) {
            ((View) mInstance.mRealObject).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mMenuView == null) updateActionMenuView();
                }
            });
        }
    }

    @Override
    public void setRealObject(Object obj) {
        mInstance.mRealObject = obj;
    }

    private void updateNavButton() {
        if (null == mNavButonView) mNavButonView = getNavButton();
        if (null != mNavButonView) {
            ViewGroup.LayoutParams lp = mNavButonView.getLayoutParams();
            // Replaces whatever size the layout gave the button with the zui icon dimensions, in
            // pixels.
            lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_icon_width_zui);
            lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_icon_height_zui);
            mNavButonView.setLayoutParams(lp);
            mNavButonView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }
    }

    private ImageButton getNavButton() {
        ImageButton img = null;
        if (null != mInstance && mInstance.hasHiddenField("mNavButtonView")) {
            Object obj = mInstance.getHiddenConstObject("mNavButtonView");
            // A missing field, a null value or a non-ImageButton all give null, which the caller
            // treats as no button.
            if (null != obj && obj instanceof ImageButton) img = (ImageButton) obj;
        }
        return img;
    }

    private void updateTitleView() {
        // Both views are looked up until found, so a toolbar whose title views are still null is
        // restyled on a later call.
        if (null == mTitleTextView) mTitleTextView = getTitleTextView();
        if (null == mSubTitleTextView) mSubTitleTextView = getSubTitleTextView();
        if (null != mTitleTextView) mTitleTextView.setTextAppearance(R.style.TextAppearance_Zui_Widget_Toolbar_Title);
        if (null != mSubTitleTextView) mSubTitleTextView.setTextAppearance(R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
    }

    private void updateContentInsetStartWithNavigation() {
        if (null != mInstance) {
            // Both title margins take the start dimension, so the title gets the same space on
            // each side.
            mInstance.setHiddenConstValue("mContentInsetStartWithNavigation", 0);
            mInstance.setHiddenConstValue("mTitleMarginStart", mContext.getResources().getDimension(R.dimen.action_bar_title_margin_start_zui));
            mInstance.setHiddenConstValue("mTitleMarginEnd", mContext.getResources().getDimension(R.dimen.action_bar_title_margin_start_zui));

        }
    }

    private TextView getTitleTextView() {
        TextView tv = null;
        if (null != mInstance && mInstance.hasHiddenField("mTitleTextView")) {
            Object obj = mInstance.getHiddenConstObject("mTitleTextView");
            if (null != obj && obj instanceof TextView) tv = (TextView) obj;
        }
        return tv;
    }

    private TextView getSubTitleTextView() {
        TextView tv = null;
        if (null != mInstance && mInstance.hasHiddenField("mSubtitleTextView")) {
            Object obj = mInstance.getHiddenConstObject("mSubtitleTextView");
            if (null != obj && obj instanceof TextView) tv = (TextView) obj;
        }
        return tv;
    }

    private void updateTitleTextAppearance() {
        if (null != mInstance) {
            // Stores the style IDs in the hidden appearance fields, while updateTitleView applies
            // the same styles to views that already exist.
            mInstance.setHiddenConstValue("mTitleTextAppearance", R.style.TextAppearance_Zui_Widget_Toolbar_Title);
            mInstance.setHiddenConstValue("mSubtitleTextAppearance", R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
        }
    }

    private void updateActionMenuView() {
        if (null != mInstance && mInstance.hasHiddenField("mMenuView")) {
            Object obj = mInstance.getHiddenConstObject("mMenuView");
            if (null != obj) {
                // The wrapper is built only when the hidden value is non-null, so until then
                // mMenuView stays null and the layout listener keeps trying.
                mMenuView = new ActionMenuView();
                mMenuView.setRealObject(obj);
                mMenuView.setParentContext(mContext);
                // The real menu view goes into the ActionMenuView wrapper's static instance, and
                // only then is its presenter fetched.
                mMenuView.updateZuiStyle();
            }
        }
    }

    private void setPaddingRight() {
        if (null != mInstance) {
            int paddingEnd = mContext.getResources().getDimensionPixelSize(R.dimen.tool_bar_padding_end_zui);
            // Writes the same pixel value straight into three fields declared in a superclass, by
            // name.
            mInstance.setSupperClassConstValue("mPaddingRight", paddingEnd);
            mInstance.setSupperClassConstValue("mUserPaddingRight", paddingEnd);
            mInstance.setSupperClassConstValue("mUserPaddingEnd", paddingEnd);
        }
    }


}
