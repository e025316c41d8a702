/*
 * Picks a landscape or regular no-action-bar theme before the activity is created. When that theme
 * leaves no action bar, it wraps the window in a layout holding a toolbar and a content frame, and
 * makes the toolbar the support action bar. The setContentView overloads then fill only that
 * frame, so the toolbar stays. While views are inflated, the window is searched for a plain
 * ListView with the standard list id. After each key event the event is forwarded to that list's
 * selected item when it is a SwitchPreferenceX or InLineEditTextPreference. mIsHorizontal is
 * shared state read by the toolbar padding setter.
 */
package zui.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import zui.appcompat.widget.ZuiAppcompatToolbar;
import zui.platform.R;
import zui.preference.InLineEditTextPreference;
import zui.preference.SwitchPreferenceX;
import zui.widget.ListViewX;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity{
    /**
     * True only in landscape outside multi-window mode; recomputed in onCreate and onResume only.
     */
    private boolean mIsHorizontal;

    /**
     * Content frame inside the wrapper layout; stays null when the theme supplied its own action
     * bar, and then every setContentView overload defers to the superclass.
     */
    private FrameLayout mContent;
    private ZuiAppcompatToolbar mToolbar;
    /**
     * List found by ensureListView; reset to null whenever the frame's content is replaced, so the
     * next inflation searches again.
     */
    private ListView mListView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mIsHorizontal = (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) &&
                !isInMultiWindowMode();
        // setTheme runs before super.onCreate so the theme is in force when the superclass sets up
        // the window and decides whether an action bar exists.
        if(mIsHorizontal){
            setTheme(R.style.Theme_AppCompat_Zui_NoActionBar_Horizontal);
        }else{
            setTheme(R.style.Theme_AppCompat_Zui_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // The wrapper becomes the window content only when no action bar exists; later
        // setContentView calls land in its contentPanel frame.
        if(getSupportActionBar() == null){
            super.setContentView(R.layout.appcompat_activity_zui);
            mContent = findViewById(R.id.contentPanel);
            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
        }
    }

    @Override
    protected void onResume() {
        // Recomputed because orientation or multi-window mode may have changed while the activity
        // was paused.
        mIsHorizontal = (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) &&
                !isInMultiWindowMode();
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID){
        // Replaces whatever the frame holds, so the toolbar outside it is kept. The list is looked
        // up again in the new content.
        if(mContent != null) {
            mContent.removeAllViews();
            mListView = null;
            LayoutInflater.from(this).inflate(layoutResID,mContent);
        }else{
            // No wrapper was installed, so the layout becomes the window content in the usual way.
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view){
        // Same replacement as the layout-id overload, for a view the caller already built.
        if(mContent != null) {
            mContent.removeAllViews();
            mListView = null;
            mContent.addView(view);
        }else{
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(View current,ViewGroup.LayoutParams params){
        if(mContent != null) {
            mContent.removeAllViews();
            mListView = null;
            mContent.addView(current,params);
        }else{
            super.setContentView(current,params);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View current = super.onCreateView(name, context, attrs);
        // Runs for every inflated view. The list is looked up until one is found, then kept until
        // setContentView replaces the content.
        ensureListView();
        // The superclass result is returned unchanged; the list search is a side effect only.
        return current;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The superclass handles the event first, and its result is returned whatever the selected
        // item does, so forwarding never changes whether the event counts as handled.
        boolean ret = super.dispatchKeyEvent(event);
        if(mListView != null) {
            Object selected = mListView.getSelectedItem();
            // Only these two preference types get the event; any other selected item, or no
            // selection, is ignored.
            if (selected instanceof SwitchPreferenceX) {
                ((SwitchPreferenceX) selected).onKey(event);
            }else if(selected instanceof InLineEditTextPreference){
                ((InLineEditTextPreference) selected).onKey(event);
            }
        }
        return ret;
    }

    /**
     * Null when the theme provided its own action bar, because the toolbar lookup in onCreate is
     * skipped then.
     */
    public ZuiAppcompatToolbar getZuiToolbar(){
        return mToolbar;
    }

    // Only applied in landscape; non-positive values keep the toolbar's current padding
    public void setActionBarHorizontalPaddings(int paddingHorizontalStart, int paddingHorizontalEnd){
        // Example: start 24 and end 0 in landscape set the start padding to 24 and keep the
        // current end padding; in portrait or multi-window nothing changes.
        if (mIsHorizontal && mToolbar != null) {
            if (paddingHorizontalStart > 0 || paddingHorizontalEnd > 0) {
                mToolbar.setPadding(paddingHorizontalStart > 0 ? paddingHorizontalStart : mToolbar.getPaddingStart(),
                        mToolbar.getPaddingTop(),
                        paddingHorizontalEnd > 0 ? paddingHorizontalEnd : mToolbar.getPaddingEnd(),
                        mToolbar.getPaddingBottom());
            }
        }
    }

    /**
     * Keeps the view with android.R.id.list only if it is a ListView but not a ListViewX; anything
     * else leaves mListView null, so the search repeats for the next inflated view.
     */
    private void ensureListView(){
        if(mListView != null){
            return;
        }
        View decor = getWindow().getDecorView();
        if(decor != null){
            View list =  decor.findViewById(android.R.id.list);
            if(list instanceof ListView && !(list instanceof ListViewX)){
                mListView = (ListView)list;
            }
        }
    }
}
