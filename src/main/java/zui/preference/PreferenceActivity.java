/*
 * Extends the platform preference activity so that, when it opens with no headers and no initial
 * fragment, it swaps in its own single-pane layout. That layout has a list footer and an optional
 * back, skip and next button bar, driven by intent extras. onCreate sets mCustomized in that case,
 * and setListFooter, hasNextButton and getNextButton then use the views it found instead of the
 * platform's. Headers are read through a reflection wrapper whose target is set in onCreate and
 * cleared in onDestroy.
 */
package zui.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.List;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.ReflectClass;

public class PreferenceActivity extends android.preference.PreferenceActivity {

    /**
     * Keys of extras read from the launching intent; the two boolean ones default to false when
     * absent.
     */
    private static final String EXTRA_PREFS_SHOW_BUTTON_BAR = "extra_prefs_show_button_bar";
    private static final String EXTRA_PREFS_SET_NEXT_TEXT = "extra_prefs_set_next_text";
    private static final String EXTRA_PREFS_SET_BACK_TEXT = "extra_prefs_set_back_text";
    private static final String EXTRA_PREFS_SHOW_SKIP = "extra_prefs_show_skip";

    private FrameLayout mListFooter;
    private Button mNextButton;
    /**
     * True only after onCreate installed the custom layout, and the three overrides below branch
     * on it.
     */
    private boolean mCustomized;
    private ReflectPreferenceAcitivy mReflectObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReflectObj = new ReflectPreferenceAcitivy();
        mReflectObj.setRealObject(this);
        // EXTRA_SHOW_FRAGMENT is inherited from the platform class; a non-null value means a
        // fragment was requested, which keeps the platform layout.
        final String initialFragment = getIntent().getStringExtra(
                EXTRA_SHOW_FRAGMENT);
        // Read reflectively after super.onCreate, so the list is whatever the platform built
        // there; a null list also keeps the platform layout.
        final List<Header> headers = mReflectObj.getHeaders();
        // Example: a plain screen with zero headers and no fragment extra takes this branch, while
        // one header or a fragment name skips it and leaves mCustomized false.
        if (headers != null && headers.size() == 0 && initialFragment == null) {
            setContentView(R.layout.preference_list_content_single_zui);
            // The footer lookup has to follow setContentView, because the footer lives in the
            // layout just set.
            mListFooter = (FrameLayout) findViewById(R.id.list_footer);
            mCustomized = true;
            Intent intent = getIntent();
            boolean showButtonBar = intent.getBooleanExtra(EXTRA_PREFS_SHOW_BUTTON_BAR, false);
            // Without this extra mNextButton stays null, so hasNextButton reports false in the
            // custom layout.
            if (showButtonBar) {
                View buttonBar = findViewById(R.id.button_bar);
                buttonBar.setVisibility(View.VISIBLE);

                Button backButton = (Button) findViewById(R.id.back_button);
                // Labels come from Android's internal string resources, looked up by name through
                // CommonUtils.
                backButton.setText(CommonUtils.getAndroidInternalResString("back_button_label"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Back reports RESULT_CANCELED, while skip and next both report RESULT_OK
                        // before finishing.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });

                Button skipButton = (Button) findViewById(R.id.skip_button);
                skipButton.setText(CommonUtils.getAndroidInternalResString("skip_button_label"));
                skipButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

                mNextButton = (Button) findViewById(R.id.next_button);
                mNextButton.setText(CommonUtils.getAndroidInternalResString("next_button_label"));
                mNextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

                // hasExtra separates an absent extra, which keeps the default label, from a
                // present one: an empty string hides the button, while a non-empty one, say
                // "Done", becomes its label.
                if (intent.hasExtra(EXTRA_PREFS_SET_NEXT_TEXT)) {
                    String buttonText = intent.getStringExtra(EXTRA_PREFS_SET_NEXT_TEXT);
                    if (TextUtils.isEmpty(buttonText)) {
                        mNextButton.setVisibility(View.GONE);
                    } else {
                        mNextButton.setText(buttonText);
                    }
                }

                if (intent.hasExtra(EXTRA_PREFS_SET_BACK_TEXT)) {
                    String buttonText = intent.getStringExtra(EXTRA_PREFS_SET_BACK_TEXT);
                    if (TextUtils.isEmpty(buttonText)) {
                        backButton.setVisibility(View.GONE);
                    } else {
                        backButton.setText(buttonText);
                    }
                }

                // Skip is made visible only on request; otherwise it keeps whatever visibility the
                // layout gives it.
                if (intent.getBooleanExtra(EXTRA_PREFS_SHOW_SKIP, false)) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReflectObj != null) {
            // Clears the wrapper's target, so the wrapper no longer refers to the destroyed
            // activity.
            mReflectObj.setRealObject(null);
        }
    }

    @Override
    public void setListFooter(View view) {
        if (mCustomized) {
            // Earlier footers are removed first, so each call replaces the footer rather than
            // stacking another; the new one spans the width and wraps its height.
            mListFooter.removeAllViews();
            mListFooter.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            super.setListFooter(view);
        }
    }

    @Override
    protected boolean hasNextButton() {
        if (mCustomized) {
            // In the custom layout a next button exists only when the button bar extra was set.
            return mNextButton!= null;
        } else {
            return super.hasNextButton();
        }
    }

    @Override
    protected Button getNextButton() {
        if (mCustomized) {
            return mNextButton;
        } else {
            return super.getNextButton();
        }
    }

    /**
     * Each wrapper reaches its own activity: mInstance is the wrapper itself, and setRealObject
     * and every reflective call go through it.
     */
    private static class ReflectPreferenceAcitivy extends ReflectClass {

        private final ReflectPreferenceAcitivy mInstance = this;

        public ReflectPreferenceAcitivy() {
            super("android.preference.PreferenceActivity");
        }

        @Override
        public void setRealObject(Object realOjbect) {
            mInstance.mRealObject = realOjbect;
        }

        public List<Header> getHeaders() {
            // Invokes the named method, with no parameters, on the platform class named in the
            // constructor, against the target set by setRealObject, and returns the result typed
            // as a List.
            return mInstance.invokeInstanceMethod("getHeaders", new Class[] {}, List.class);
        }

        protected boolean hasNextButton() {
            return mInstance.invokeInstanceMethod("hasNextButton", new Class[] {}, boolean.class);
        }

        protected Button getNextButton() {
            return mInstance.invokeInstanceMethod("getNextButton", new Class[] {}, Button.class);
        }
    }
}
