// Stands in for the phone maker's framework dialog controller: it installs a dialog's layout, title, content, list, custom view and buttons.
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import zui.platform.R;

/**
 * Fills a dialog window from its parameters: {@link #installContent()} puts {@link #mLayout} in
 * the window and sets up the title, the content panel (message, list), the custom panel and the
 * buttons. A button click posts the button's listener call and then the dismissal to
 * {@link #mHandler}; a message whose what is a button (for example -2, BUTTON_NEGATIVE) and whose
 * obj is a DialogInterface.OnClickListener is delivered as that button's click.
 */
public class DialogController {
    private static final int MSG_DISMISS_DIALOG = 1;

    /** The widest a dialog text line may be before the text is set as a block. */
    protected final int TEXTVIEW_MAX_WIDTH;

    protected final Context mContext;
    protected final DialogInterface mDialogInterface;
    protected final Window mWindow;
    protected final LayoutInflater mInflater;
    protected final Handler mHandler;
    protected int mLayout = R.layout.message_dialog;
    protected int mVerticalBtnDividerId = R.layout.message_dialog_vertical_button_divider;

    protected CharSequence mTitle;
    protected int mTitleIconId;
    protected Drawable mTitleIcon;
    protected View mCustomTitleView;
    protected View mTitleView;
    protected CharSequence mMessage;
    protected TextView mMessageView;
    protected ListView mListView;
    protected View mCustomView;
    protected int mViewLayoutResId;
    protected boolean mCustomizedLF;
    protected boolean mIsVerticalBtn;
    protected boolean mHideBtnPanelDivider;

    protected CharSequence mButtonPositiveText;
    protected CharSequence mButtonNegativeText;
    protected CharSequence mButtonNeutralText;
    protected DialogInterface.OnClickListener mPositiveButtonListener;
    protected DialogInterface.OnClickListener mNegativeButtonListener;
    protected DialogInterface.OnClickListener mNeutralButtonListener;
    protected int mBtnCount;

    private final int mAllowedMaxHeight;
    private final int mAllowedMaxHorizontalHeight;

    public DialogController(Context context, DialogInterface dialogInterface, Window window) {
        mContext = context;
        mDialogInterface = dialogInterface;
        mWindow = window;
        mInflater = LayoutInflater.from(context);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DialogInterface.BUTTON_POSITIVE:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((DialogInterface.OnClickListener) msg.obj).onClick(mDialogInterface, msg.what);
                        break;
                    case MSG_DISMISS_DIALOG:
                        mDialogInterface.dismiss();
                        break;
                }
            }
        };
        TEXTVIEW_MAX_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.center_dialog_width_zui);
        mAllowedMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui);
        mAllowedMaxHorizontalHeight = context.getResources().getDimensionPixelSize(
                R.dimen.alert_dialog_max_height_zui_horizontal);
    }

    public void installContent() {
        mWindow.setContentView(mLayout);
        setupTitle((TextView) mWindow.findViewById(R.id.alertTitle));
        setupContent((ViewGroup) mWindow.findViewById(R.id.contentPanel));
        setupCustomContent((ViewGroup) mWindow.findViewById(android.R.id.custom));
        setupButtons((LinearLayout) mWindow.findViewById(R.id.buttonPanel));
    }

    public ListView getListView() {
        return mListView;
    }

    public int getAllowedMaxHeight() {
        return mAllowedMaxHeight;
    }

    public int getAllowedMaxHorizontalHeight() {
        return mAllowedMaxHorizontalHeight;
    }

    private void setupTitle(TextView titleView) {
        if (mCustomTitleView != null) {
            ViewGroup parent = (ViewGroup) titleView.getParent();
            int index = parent.indexOfChild(titleView);
            parent.removeViewAt(index);
            parent.addView(mCustomTitleView, index, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleView = mCustomTitleView;
        } else if (!TextUtils.isEmpty(mTitle)) {
            titleView.setText(mTitle);
            Drawable icon = mTitleIconId != 0 ? mContext.getDrawable(mTitleIconId) : mTitleIcon;
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            mTitleView = titleView;
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /** The message, then the list, in the content panel; the panel is hidden when it has neither. */
    protected void setupContent(ViewGroup contentPanel) {
        if (!TextUtils.isEmpty(mMessage)) {
            mMessageView = new TextView(mContext);
            mMessageView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            mMessageView.setText(mMessage);
            adjustTextAlignment(mMessageView, mMessage, TEXTVIEW_MAX_WIDTH);
            customizeTextViewLineFeed(mMessageView);
            contentPanel.addView(mMessageView);
        }
        if (mListView != null) {
            contentPanel.addView(mListView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        contentPanel.setVisibility(contentPanel.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The custom view, or the one inflated from its layout, fills the custom panel. */
    protected void setupCustomContent(ViewGroup customPanel) {
        if (mCustomView == null && mViewLayoutResId != 0) {
            mCustomView = mInflater.inflate(mViewLayoutResId, customPanel, false);
        }
        if (mCustomView != null) {
            if (mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            customPanel.addView(mCustomView);
        } else {
            customPanel.setVisibility(View.GONE);
        }
    }

    /** A text that fits on one line within {@code maxWidth} is centred; a longer one starts at the start. */
    protected void adjustTextAlignment(TextView textView, CharSequence text, int maxWidth) {
        boolean oneLine = TextUtils.indexOf(text, '\n') < 0
                && textView.getPaint().measureText(text, 0, text.length()) <= maxWidth;
        textView.setGravity(oneLine ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    /** With customised line feeds the text breaks only where a line is full, without hyphens. */
    protected void customizeTextViewLineFeed(TextView textView) {
        if (mCustomizedLF) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        }
    }

    private void setupButtons(LinearLayout buttonPanel) {
        mBtnCount = 0;
        setupButton(buttonPanel.findViewById(android.R.id.button3), mButtonNeutralText);
        setupButton(buttonPanel.findViewById(android.R.id.button2), mButtonNegativeText);
        setupButton(buttonPanel.findViewById(android.R.id.button1), mButtonPositiveText);
        ViewGroup parent = (ViewGroup) buttonPanel.getParent();
        View divider = parent.getChildAt(parent.indexOfChild(buttonPanel) - 1);
        if (mBtnCount == 0) {
            buttonPanel.setVisibility(View.GONE);
        }
        if (mBtnCount == 0 || mHideBtnPanelDivider) {
            divider.setVisibility(View.GONE);
        }
        if (mIsVerticalBtn) {
            // One button a row, positive first, with a divider between rows.
            buttonPanel.setOrientation(LinearLayout.VERTICAL);
            View[] buttons = {buttonPanel.findViewById(android.R.id.button1),
                    buttonPanel.findViewById(android.R.id.button2),
                    buttonPanel.findViewById(android.R.id.button3)};
            buttonPanel.removeAllViews();
            for (View button : buttons) {
                if (button.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (buttonPanel.getChildCount() > 0) {
                    mInflater.inflate(mVerticalBtnDividerId, buttonPanel, true);
                }
                buttonPanel.addView(button, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private void setupButton(View view, CharSequence text) {
        Button button = (Button) view;
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(mButtonHandler);
        mBtnCount++;
    }

    private final View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int which = v.getId() == android.R.id.button1 ? DialogInterface.BUTTON_POSITIVE
                    : v.getId() == android.R.id.button2 ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_NEUTRAL;
            DialogInterface.OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE
                    ? mPositiveButtonListener : which == DialogInterface.BUTTON_NEGATIVE
                    ? mNegativeButtonListener : mNeutralButtonListener;
            if (listener != null) {
                mHandler.obtainMessage(which, listener).sendToTarget();
            }
            mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
        }
    };
}
