/*
 * Builds and updates the content area of a message dialog in one of three forms chosen by mType:
 * an information text that joins paired titles and messages, a warning panel with a message,
 * paired item rows or an icon plus an optional checkbox, or a text-input editor with prompt and
 * error lines. MessageParams.apply pushes builder values through the public setters, which store
 * them and also update live views once those exist; setupContent then inflates the chosen form
 * from the stored values. Layout-change listeners cap window and scroll heights using title,
 * button and checkbox heights kept in shared fields, and onShow and onDismiss pair adapter
 * observer registration with its removal.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zui.app.MessageDialog;
import zui.platform.R;
import zui.widget.PairedItemListAdapter;

/**
 * Reads base-class fields such as mWindow, mInflater, mTitleView, mMessage and mBtnCount directly.
 * Values set before setupContent are kept in fields so the setup methods can apply them later, and
 * the views found during setup are kept so later setter calls can update them in place.
 */
public class MessageController extends DialogController {

    private int mIconId;
    private Drawable mIcon;
    private ImageView mIconView;
    private TextView mIconMessageView;
    private TextView mIconHintView;
    private CharSequence mIconMessage;
    private CharSequence mIconHint;
    /**
     * Parallel arrays: entry i of the titles pairs with entry i of the messages when the
     * information text and the warning rows are built.
     */
    private CharSequence[] mItemsTitle;
    private CharSequence[] mItemsMessage;
    private CharSequence mCheckMessage;
    private CheckBox mCheckBox;
    private CompoundButton.OnCheckedChangeListener mOnCheckedListener;
    /**
     * When set, the adapter takes precedence over the two arrays in both the information text and
     * the warning rows.
     */
    private PairedItemListAdapter mPairedAdapter;
    /**
     * Non-null only between onShow and onDismiss; it doubles as the flag that stops a second
     * registration.
     */
    private AdapterDataSetObserver mPairedAdapterObserver;
    private TextWatcher mEditorWatcher;
    private EditText mEditor;
    private TextView mEditorPrompt;
    private CharSequence mEditorText;
    private CharSequence mEditorHintText;
    private CharSequence mEditorPromptText;
    private CharSequence mEditorErrorText;
    /**
     * Chooses which view setupContent builds; compared against MessageDialog's TYPE_ constants.
     */
    private int mType;
    private boolean mIsPCMode;
    /**
     * Compared against MessageDialog.ITEM_HIGHLIGHT_TITLE and ITEM_HIGHLIGHT_MESSAGE to pick the
     * row layout; any other value leaves the warning rows empty.
     */
    private int mItemsHighlight;
    private TextView mEditorError;
    private Drawable mEditorBg;
    private Drawable mEditorErrorBg;
    private View mEditorBottomSpace;
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_CALLER = false;
    private static final String TAG;
    private int mHorizontalMaxWidth;
    private ScrollView mScrollView;
    private int mExtraSpaceHeight;
    private int mButtonBarDividerHeight;
    /**
     * Height caps in pixels for portrait and horizontal layouts; both layout listeners pick one by
     * mIsHorizontal.
     */
    private int mMaxHeight;
    private int mMaxHorizontalHeight;
    private int mInfoLayout;
    private int mEditorLayout;
    private int mWarningLayout;
    private int mPairedItemHTitleLayout;
    private int mPairedItemHMessageLayout;
    private int mIconLayout;
    private int mCheckBoxHeight;
    private int mCheckBoxPadding;
    private int mTitleHeight;
    private int mButtonHeight;
    /**
     * Height given to the warning scroll view so that checkbox, title and buttons still fit;
     * recomputed on every layout pass of the warning view.
     */
    private int mWarningMaxHeight;
    private final int DEFAULT_CHECKBOX_HEIGHT;
    private final int TEXTVIEW_VERTICAL_MARGIN;
    /**
     * Room left for the custom view inside the max height, computed in the layout listener of
     * setupCustomContent.
     */
    private int mCustomMaxHeight;
    private int mCenterDialogMaxHeight;
    private int mCenterDialogMaxHorizontalHeight;
    private int mCenterDialogWidth;
    private boolean mIsChecked;
    private boolean mIsHorizontal;
    /**
     * Fallback in pixels for the dialogWidth attribute, returned by getAllowedHorizontalMaxWidth
     * when the theme gives none.
     */
    private static final int DEFAULT_SCREEN_WIDTH = 1080;
    /**
     * Milliseconds an editor error stays visible before mRevertEditorErrorState clears it.
     */
    private static final int EDITOR_ERROR_MSG_SHOW_TIME = 2000;
    /**
     * Fixed id on the information view so AdapterDataSetObserver can find and replace it.
     */
    private static final int PAIRED_ITEMS_VIEW_ID = 4097;
    /**
     * Clears the error through the public setter, so the same guard, visibility and background
     * steps run as for an outside caller.
     */
    private final Runnable mRevertEditorErrorState;
    /**
     * Starts true; setupWarningView turns it off when only a checkbox is shown, and setupContent
     * shows the empty spacer only while it stays true.
     */
    private boolean mShowEmptySpace;
    /**
     * Resource string placed directly after a title in the information text, followed by
     * CHAR_SPACE and the message.
     */
    private final String CHAR_SEPARATOR;
    private static final String CHAR_SPACE = " ";
    private static final String CHAR_NEWLINE = "\n";
    
    static {
        TAG = MessageController.class.getSimpleName();
    }

    /**
     * Reads layouts, drawables and dimensions from the MessageDialog style, falling back to
     * platform resources wherever the theme leaves an attribute unset; every later layout step
     * relies on these values.
     */
    public MessageController(final Context context, final DialogInterface dialogInterface, final Window window) {
        super(context, dialogInterface, window);
        this.mRevertEditorErrorState = new Runnable() {
            @Override
            public void run() {
                MessageController.this.setEditorErrorMessage(null);
            }
        };
        this.mShowEmptySpace = true;
        this.CHAR_SEPARATOR = context.getResources().getString(
                R.string.message_dialog_paired_message_separator);
        
        TypedArray array = context.obtainStyledAttributes(null, 
                R.styleable.MessageDialog, R.attr.messageDialogStyle, 0);
        // mLayout and mVerticalBtnDividerId are not declared in this class; the constructor
        // assigns them from the theme like the layouts declared here.
        this.mLayout = array.getResourceId(
                R.styleable.MessageDialog_android_layout, R.layout.message_dialog);
        this.mInfoLayout = array.getResourceId(
                R.styleable.MessageDialog_infoLayout, R.layout.message_dialog_detailed_information);
        this.mEditorLayout = array.getResourceId(
                R.styleable.MessageDialog_editorLayout, R.layout.message_dialog_editor);
        this.mWarningLayout = array.getResourceId(
                R.styleable.MessageDialog_warningLayout, R.layout.message_dialog_warning);
        this.mPairedItemHTitleLayout = array.getResourceId(
                R.styleable.MessageDialog_pairedItemHighlightTitleLayout,
                R.layout.message_dialog_warning_item_highlight_title);
        this.mPairedItemHMessageLayout = array.getResourceId(
                R.styleable.MessageDialog_pairedItemHighlightMessageLayout,
                R.layout.message_dialog_warning_item_highlight_message);
        this.mIconLayout = array.getResourceId(
                R.styleable.MessageDialog_iconViewLayout, R.layout.message_dialog_warning_icon_view);
        // Falls back to a platform dimension; setScrollViewVerticalMargins applies this value to
        // the top or bottom of the warning scroll view.
        this.TEXTVIEW_VERTICAL_MARGIN = array.getDimensionPixelSize(
                R.styleable.MessageDialog_textViewVerticalMargin,
                context.getResources().getDimensionPixelSize(R.dimen.message_dialog_text_vertical_margin_zui));
        this.mHorizontalMaxWidth = array.getDimensionPixelSize(
                R.styleable.MessageDialog_dialogWidth, DEFAULT_SCREEN_WIDTH);
        this.mCheckBoxPadding = context.getResources().getDimensionPixelSize(
                R.dimen.message_dialog_check_box_height_zui);
        this.mMaxHeight = context.getResources().getDimensionPixelSize(
                R.dimen.alert_dialog_max_height_zui);
        this.mMaxHorizontalHeight = context.getResources().getDimensionPixelSize(
                R.dimen.alert_dialog_max_height_zui_horizontal);
        this.mCenterDialogMaxHeight = context.getResources().getDimensionPixelSize(
                R.dimen.center_dialog_max_height_zui);
        this.mCenterDialogMaxHorizontalHeight = context.getResources().getDimensionPixelSize(
                R.dimen.center_dialog_max_height_zui_horizontal);
        this.mCenterDialogWidth = context.getResources().getDimensionPixelSize(
                R.dimen.center_dialog_width_zui);
        this.mButtonBarDividerHeight = context.getResources().getDimensionPixelSize(
                R.dimen.bottom_bar_divider_height);
        this.mExtraSpaceHeight = context.getResources().getDimensionPixelSize(
                R.dimen.message_dialog_extra_space);
        this.DEFAULT_CHECKBOX_HEIGHT = context.getResources().getDimensionPixelSize(
                R.dimen.message_dialog_check_box_default_height_zui);
        // A null drawable means the theme gave none, so the platform edit-text background is used;
        // the error background below follows the same rule.
        this.mEditorBg = array.getDrawable(R.styleable.MessageDialog_android_editTextBackground);
        if (this.mEditorBg == null) {
            this.mEditorBg = context.getResources().getDrawable(R.drawable.edit_text_zui);
        }
        this.mEditorErrorBg = array.getDrawable(R.styleable.MessageDialog_editTextErrorBackground);
        if (this.mEditorErrorBg == null) {
            this.mEditorErrorBg = context.getResources().getDrawable(R.drawable.edit_text_error_bg_zui);
        }
        this.mVerticalBtnDividerId = array.getResourceId(R.styleable.MessageDialog_verticalButtonDivider,
                R.layout.message_dialog_vertical_button_divider);
        // Recycled last: every read above goes through this array, so no read may follow this
        // call.
        array.recycle();
    }
    
    public void setType(int type) {
        this.mType = type;
    }
    
    public int getType() {
        return this.mType;
    }

    /**
     * Only a true argument changes anything: mMaxHeight is replaced by the center cap, and false
     * leaves the current value, so a later false does not restore the earlier height.
     */
    public void setDialogCenter(final boolean isCenter) {
        if (isCenter) {
            this.mMaxHeight = this.getCenterDialogMaxHeight();
        }
    }
    
    public void setInHorizontalMode(final boolean isHorizontal) {
        this.mIsHorizontal = isHorizontal;
    }
    
    public void setInPCMode(final boolean isPCMode) {
        this.mIsPCMode = isPCMode;
    }
    
    public int getCenterDialogMaxHeight() {
        return this.mCenterDialogMaxHeight;
    }
    
    public int getCenterDialogMaxHorizontalHeight() {
        return this.mCenterDialogMaxHorizontalHeight;
    }
    
    public int getCenterDialogWidth() {
        return this.mCenterDialogWidth;
    }
    
    /**
     * Stores the arrays as given; the views read them only when setupContent runs or the observer
     * rebuilds. When both are non-empty each title index is also used on the messages, so the
     * messages must be at least as long as the titles.
     */
    public void setPairedItems(final CharSequence[] titles, final CharSequence[] messages, final int highlight) {
        this.mItemsTitle = titles;
        this.mItemsMessage = messages;
        this.mItemsHighlight = highlight;
    }
    
    /**
     * Gives the adapter precedence over any stored arrays; onShow registers an observer on it so
     * later data changes rebuild the items.
     */
    public void setPairedItem(final PairedItemListAdapter adapter, final int highlight) {
        this.mPairedAdapter = adapter;
        this.mItemsHighlight = highlight;
    }
    
    /**
     * Returns early when nothing would change: both null, or an equal non-null value. Example:
     * stored "abc" and text "abc" returns at once; text null with stored "abc" clears the stored
     * text and, if it exists, the editor.
     */
    public void setEditorText(final CharSequence text) {
        if ((text != null || this.mEditorText == null) && (text == null || text.equals(this.mEditorText))) {
            return;
        }
        this.mEditorText = text;
        if (this.mEditor != null) {
            this.mEditor.setText(this.mEditorText);
        }
    }
    
    /**
     * Reads the live editor text and caches it as a String; before setupEditorView has found the
     * editor it returns null, even if setEditorText stored a value.
     */
    public CharSequence getEditorText() {
        if (this.mEditor != null) {
            return this.mEditorText = this.mEditor.getText().toString();
        }
        return null;
    }
    
    /**
     * Same no-change guard as setEditorText; the hint is stored for setupEditorView and pushed to
     * the editor at once if it exists.
     */
    public void setEditorHint(final CharSequence hint) {
        if ((hint != null || this.mEditorHintText == null) && (hint == null || hint.equals(this.mEditorHintText))) {
            return;
        }
        this.mEditorHintText = hint;
        if (this.mEditor != null) {
            this.mEditor.setHint(this.mEditorHintText);
        }
    }
    
    public CharSequence getEditorHintText() {
        if (this.mEditor != null) {
            return this.mEditorHintText = this.mEditor.getHint();
        }
        return null;
    }
    
    /**
     * Stores the prompt and, when the prompt view exists, shows it only for non-empty text; the
     * bottom spacer is recomputed either way because it depends on both prompt and error.
     */
    public void setEditorPromptMessage(final CharSequence message) {
        if ((message != null || this.mEditorPromptText == null) && (message == null || message.equals(this.mEditorPromptText))) {
            return;
        }
        this.mEditorPromptText = message;
        if (this.mEditorPrompt != null) {
            this.mEditorPrompt.setText(this.mEditorPromptText);
            if (this.mEditorPromptText == null || this.mEditorPromptText.length() <= 0) {
                this.mEditorPrompt.setVisibility(View.GONE);
            } else {
                this.mEditorPrompt.setVisibility(View.VISIBLE);
            }
        }
        this.showEditorBottomViewIfNeeded();
    }
    
    /**
     * Needs both the editor and the prompt view; otherwise returns null rather than the stored
     * prompt.
     */
    public CharSequence getEditorPromptText() {
        if (this.mEditor != null && this.mEditorPrompt != null) {
            return this.mEditorPromptText = this.mEditorPrompt.getText();
        }
        return null;
    }
    
    /**
     * Same no-change guard as the other editor setters, so the delayed null from
     * mRevertEditorErrorState returns early if the error was already cleared.
     */
    public void setEditorErrorMessage(final CharSequence message) {
        if ((message != null || this.mEditorErrorText == null) && (message == null || message.equals(this.mEditorErrorText))) {
            return;
        }
        this.mEditorErrorText = message;
        if (this.mEditorError != null) {
            this.setEditorErrorMessageInner();
        }
        this.showEditorBottomViewIfNeeded();
    }
    
    public CharSequence getEditorErrorText() {
        if (this.mEditor != null && this.mEditorError != null) {
            return this.mEditorErrorText = this.mEditorError.getText();
        }
        return null;
    }
    
    /**
     * Ignores the watcher already stored; otherwise stores it and, when the editor exists, adds it
     * as a text-changed listener. setupEditorView adds the stored watcher when it builds the
     * editor.
     */
    public void setEditorTextWatcher(final TextWatcher watcher) {
        if (this.mEditorWatcher == watcher) {
            return;
        }
        this.mEditorWatcher = watcher;
        if (this.mEditor != null) {
            this.mEditor.addTextChangedListener(this.mEditorWatcher);
        }
    }
    
    public EditText getEditor() {
        return this.mEditor;
    }
    
    /**
     * A null or empty message hides the checkbox and leaves mIsChecked as it was; a non-empty one
     * updates text and checked state. Scroll margins follow: top only while the checkbox shows,
     * top and bottom while it is hidden.
     */
    public void setCheckMessage(final CharSequence message, final boolean isChecked) {
        this.mCheckMessage = message;
        if (this.mCheckMessage != null && this.mCheckMessage.length() > 0) {
            if (this.mIsChecked != isChecked) {
                this.mIsChecked = isChecked;
            }
            if (this.mCheckBox != null) {
                this.mCheckBox.setText(this.mCheckMessage);
                // Compared first so setChecked runs only when the state actually differs.
                if (this.mCheckBox.isChecked() != this.mIsChecked) {
                    this.mCheckBox.setChecked(this.mIsChecked);
                }
                this.mCheckBox.setVisibility(View.VISIBLE);
                this.setScrollViewVerticalMargins(true, false);
            }
        } else if (this.mCheckBox != null) {
            this.mCheckBox.setVisibility(View.GONE);
            this.setScrollViewVerticalMargins(true, true);
        }
    }

    /**
     * Replaces the stored listener and, when the checkbox exists, attaches it; passing null
     * detaches the current one from a live checkbox.
     */
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        if (this.mOnCheckedListener != listener) {
            this.mOnCheckedListener = listener;
            if (this.mCheckBox != null) {
                this.mCheckBox.setOnCheckedChangeListener(this.mOnCheckedListener);
            }
        }
    }

    public CheckBox getCheckBox() {
        return this.mCheckBox;
    }

    /**
     * Sets a drawable icon and clears mIconId so setupIconView picks the drawable; the stored hint
     * is kept and redrawn. With live views the icon view is shown even for a null drawable, while
     * message and hint show only when non-empty. The message and hint views are assigned together
     * with mIconView in setupIconView.
     */
    public void setIcon(final Drawable icon, final CharSequence iconMessage) {
        this.mIcon = icon;
        this.mIconId = 0;
        this.mIconMessage = iconMessage;
        if (this.mIconView != null) {
            this.mIconView.setImageDrawable(this.mIcon);
            this.mIconView.setVisibility(View.VISIBLE);
            if (this.mIconMessage != null && this.mIconMessage.length() > 0) {
                this.mIconMessageView.setText(this.mIconMessage);
                this.mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                this.mIconMessageView.setVisibility(View.GONE);
            }
            if (this.mIconHint != null && this.mIconHint.length() > 0) {
                this.mIconHintView.setText(this.mIconHint);
                this.mIconHintView.setVisibility(View.VISIBLE);
            } else {
                this.mIconHintView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets a resource icon and drops any drawable; zero hides the icon view. The message and hint
     * views are left untouched.
     */
    public void setIcon(final int iconId) {
        this.mIcon = null;
        this.mIconId = iconId;
        if (this.mIconView != null) {
            if (this.mIconId != 0) {
                this.mIconView.setVisibility(View.VISIBLE);
                this.mIconView.setImageResource(this.mIconId);
            } else {
                this.mIconView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Like the two-argument form, but also replaces the stored hint before the views are
     * refreshed.
     */
    public void setIcon(final Drawable icon, final CharSequence iconMessage, final CharSequence iconHint) {
        this.mIcon = icon;
        this.mIconId = 0;
        this.mIconMessage = iconMessage;
        this.mIconHint = iconHint;
        if (this.mIconView != null) {
            this.mIconView.setImageDrawable(this.mIcon);
            this.mIconView.setVisibility(View.VISIBLE);
            if (this.mIconMessage != null && this.mIconMessage.length() > 0) {
                this.mIconMessageView.setText(this.mIconMessage);
                this.mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                this.mIconMessageView.setVisibility(View.GONE);
            }
            if (this.mIconHint != null && this.mIconHint.length() > 0) {
                this.mIconHintView.setText(this.mIconHint);
                this.mIconHintView.setVisibility(View.VISIBLE);
            } else {
                this.mIconHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers one observer on the paired adapter; the null check keeps repeated calls from
     * registering a second one before onDismiss clears it.
     */
    public void onShow() {
        if (this.mPairedAdapter != null && this.mPairedAdapterObserver == null) {
            this.mPairedAdapter.registerDataSetObserver(this.mPairedAdapterObserver = new AdapterDataSetObserver());
        }
    }

    /**
     * Cancels a pending error reset so it cannot run after dismissal, then unregisters and drops
     * the observer so a later onShow can register again.
     */
    public void onDismiss() {
        if (this.mEditor != null) {
            this.mEditor.removeCallbacks(this.mRevertEditorErrorState);
        }
        if (this.mPairedAdapter != null && this.mPairedAdapterObserver != null) {
            this.mPairedAdapter.unregisterDataSetObserver(this.mPairedAdapterObserver);
            this.mPairedAdapterObserver = null;
        }
    }

    /**
     * Builds the content panel for mType after the base-class step. A built view replaces the
     * panel's children; with no view and no list, the panel is hidden and the spacer shows only
     * for a non-empty title while mShowEmptySpace allows it. Example: TYPE_WARNING with no
     * message, items, icon or check text returns null, so a titled dialog without a list shows the
     * spacer.
     */
    @Override
    protected void setupContent(final ViewGroup viewGroup) {
        super.setupContent(viewGroup);
        boolean showSpace = false;
        final View parentPanel = this.mWindow.findViewById(R.id.parentPanel);
        final View emptySpace = parentPanel.findViewById(android.R.id.empty);
        View contentView = null;
        // Any other type adds no content view from this class.
        switch (this.mType) {
            case MessageDialog.TYPE_INFORMATION: {
                contentView = this.setupInformationView(viewGroup);
                break;
            }
            case MessageDialog.TYPE_WARNING: {
                contentView = this.setupWarningView(viewGroup);
                break;
            }
            case MessageDialog.TYPE_TEXTINPUT: {
                contentView = this.setupEditorView(viewGroup);
                break;
            }
            default: {
                contentView = null;
                break;
            }
        }
        if (contentView != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(contentView);
            viewGroup.setVisibility(View.VISIBLE);
            showSpace = false;
        } else if (this.mListView == null) {
            viewGroup.setVisibility(View.GONE);
            showSpace = !TextUtils.isEmpty(this.mTitle);
        } else {
            showSpace = false;
        }
        if (!showSpace || !this.mShowEmptySpace) {
            emptySpace.setVisibility(View.GONE);
            return;
        }
        emptySpace.setVisibility(View.VISIBLE);
    }

    public void setShowEmptySpace(final boolean showEmptySpace) {
        this.mShowEmptySpace = showEmptySpace;
    }
    
    /**
     * Runs only for a custom view with no message: a layout listener keeps the window within the
     * max height. Title and button heights are measured again on each pass, so they follow the
     * latest layout.
     */
    @Override
    protected void setupCustomContent(ViewGroup viewGroup) {
        super.setupCustomContent(viewGroup);
        if (this.mCustomView != null && this.mMessage == null) {
            final WindowManager.LayoutParams attributes = this.mWindow.getAttributes();
            final View parentPanel = this.mWindow.findViewById(R.id.parentPanel);
            final View buttonPanel = parentPanel.findViewById(R.id.buttonPanel);
            this.mCustomView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    int maxHeight;
                    // mTitleHeight and mButtonHeight are written by both layout listeners in this
                    // class, each with its own meaning for the button value.
                    if (MessageController.this.mTitleView != null) {
                        MessageController.this.mTitleHeight = MessageController.this.mTitleView.getMeasuredHeight();
                    }
                    if (buttonPanel != null) {
                        MessageController.this.mButtonHeight = buttonPanel.getMeasuredHeight();
                    }
                    if (MessageController.this.mIsHorizontal) {
                        maxHeight = MessageController.this.mMaxHorizontalHeight;
                    } else {
                        maxHeight = MessageController.this.mMaxHeight;
                    }
                    // Example: max 1200, extra space 40, title 100, buttons 120 plus divider 2
                    // gives mCustomMaxHeight 1200 - 40 - 100 - 122 = 938. With mBtnCount 0 the
                    // button term is 0, and with no title view the title term is 0.
                    int available = maxHeight - MessageController.this.mExtraSpaceHeight;
                    int titleHeight;
                    if (MessageController.this.mTitleView != null) {
                        titleHeight = MessageController.this.mTitleHeight;
                    } else {
                        titleHeight = 0;
                    }
                    int withoutTitle = available - titleHeight;
                    int buttonBarHeight;
                    if (MessageController.this.mBtnCount != 0) {
                        buttonBarHeight = MessageController.this.mButtonBarDividerHeight + MessageController.this.mButtonHeight;
                    } else {
                        buttonBarHeight = 0;
                    }
                    MessageController.this.mCustomMaxHeight = withoutTitle - buttonBarHeight;
                    // Clamp the window to the max height, or let it wrap once the custom view fits
                    if (MessageController.this.mWindow.getDecorView().getHeight() > maxHeight) {
                        attributes.height = maxHeight;
                        MessageController.this.mWindow.setAttributes(attributes);
                    } else if (MessageController.this.mCustomView.getMeasuredHeight() < MessageController.this.mCustomMaxHeight) {
                        // WRAP_CONTENT, so the window shrinks back once the custom view fits
                        // under mCustomMaxHeight. In between the two cases the height is left as
                        // it was.
                        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        MessageController.this.mWindow.setAttributes(attributes);
                    }
                }
            });
        }
    }
    
    /**
     * Joins the paired data into one text for the info layout's message view and tags it with
     * PAIRED_ITEMS_VIEW_ID. Returns null when there is no adapter and both arrays are empty, or
     * when no info layout is set. The adapter wins over the arrays, titles with messages come
     * next, messages alone last.
     */
    private View setupInformationView(final ViewGroup viewGroup) {
        int hasTitles = 0;
        if (this.mItemsTitle != null && this.mItemsTitle.length > 0) {
            hasTitles = 1;
        }
        int hasMessages;
        if (this.mItemsMessage != null && this.mItemsMessage.length > 0) {
            hasMessages = 1;
        } else {
            hasMessages = 0;
        }
        View inflate;
        if ((hasTitles == 0 && hasMessages == 0 && this.mPairedAdapter == null) || this.mInfoLayout <= 0) {
            inflate = null;
        } else {
            final View infoView = this.mInflater.inflate(this.mInfoLayout, viewGroup, false);
            final TextView textView = (TextView)infoView.findViewById(R.id.message);
            final StringBuilder sb = new StringBuilder();
            if (this.mPairedAdapter != null) {
                // Example with separator S: items (Size, 4 MB) and (Date, null) give "SizeS 4 MB",
                // a newline, then "Date"; a null item message drops the separator, and no newline
                // follows the last item.
                for (int count = this.mPairedAdapter.getCount(), i = 0; i < count; ++i) {
                    sb.append(this.mPairedAdapter.getItemTitle(i));
                    if (this.mPairedAdapter.getItemMessage(i) != null) {
                        sb.append(MessageController.this.CHAR_SEPARATOR).append(MessageController.CHAR_SPACE).append(this.mPairedAdapter.getItemMessage(i));
                    }
                    if (i != count - 1) {
                        sb.append(MessageController.CHAR_NEWLINE);
                    }
                }
            } else if (hasTitles != 0) {
                for (int i = 0; i < this.mItemsTitle.length; ++i) {
                    sb.append(this.mItemsTitle[i]);
                    // Every title gets a message here once the messages array is non-empty, read
                    // at the same index i.
                    if (hasMessages != 0) {
                        sb.append(MessageController.this.CHAR_SEPARATOR).append(MessageController.CHAR_SPACE).append(this.mItemsMessage[i]);
                    }
                    if (i != this.mItemsTitle.length - 1) {
                        sb.append(MessageController.CHAR_NEWLINE);
                    }
                }
            } else {
                // Reached only with no adapter, no titles and a non-empty messages array, per the
                // check that chose to build the view.
                for (int i = 0; i < this.mItemsMessage.length; ++i) {
                    sb.append(this.mItemsMessage[i]);
                    if (i != this.mItemsMessage.length - 1) {
                        sb.append(MessageController.CHAR_NEWLINE);
                    }
                }
            }
            textView.setText(sb.toString());
            infoView.setId(PAIRED_ITEMS_VIEW_ID);
            inflate = infoView;
        }
        return inflate;
    }
    
    /**
     * Does nothing before setupEditorView has found the editor; otherwise swaps between the themed
     * normal and error backgrounds.
     */
    private void setEditorBackground(final boolean isError) {
        if (this.mEditor == null) {
            return;
        }
        if (isError) {
            this.mEditor.setBackground(this.mEditorErrorBg);
        } else {
            this.mEditor.setBackground(this.mEditorBg);
        }
    }
    
    /**
     * Uses both mEditorError and mEditor; they are assigned together in setupEditorView, which
     * calls this after finding them, and setEditorErrorMessage calls it only once mEditorError is
     * set. Null or empty text hides the line and restores the normal background.
     */
    private void setEditorErrorMessageInner() {
        this.mEditorError.setText(this.mEditorErrorText);
        if (this.mEditorErrorText != null && this.mEditorErrorText.length() > 0) {
            this.mEditorError.setVisibility(View.VISIBLE);
            this.setEditorBackground(true);
            // Posts the revert runnable, replacing one still pending. It calls
            // setEditorErrorMessage(null) after 2000 ms, which hides the error and restores the
            // normal background.
            this.mEditor.removeCallbacks(this.mRevertEditorErrorState);
            this.mEditor.postDelayed(this.mRevertEditorErrorState, EDITOR_ERROR_MSG_SHOW_TIME);
        } else {
            this.mEditorError.setVisibility(View.GONE);
            this.setEditorBackground(false);
        }
    }
    
    /**
     * The spacer under the editor shows only while neither prompt nor error has text; it is hidden
     * as soon as either one does.
     */
    private void showEditorBottomViewIfNeeded() {
        if (this.mEditorBottomSpace != null) {
            if ((this.mEditorPromptText == null || this.mEditorPromptText.length() == 0) && (this.mEditorErrorText == null || this.mEditorErrorText.length() == 0)) {
                this.mEditorBottomSpace.setVisibility(View.VISIBLE);
            } else {
                this.mEditorBottomSpace.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Inflates the editor layout and pushes every stored editor value into the new views, so
     * setters called before setup still take effect. Returns null when no editor layout is set.
     */
    private View setupEditorView(final ViewGroup viewGroup) {
        View inflate = null;
        if (this.mEditorLayout > 0) {
            // Clear FLAG_ALT_FOCUSABLE_IM so the editor can show the soft keyboard
            this.mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            inflate = this.mInflater.inflate(this.mEditorLayout, viewGroup, false);
            this.mEditor = (EditText)inflate.findViewById(android.R.id.edit);
            this.mEditorPrompt = (TextView)inflate.findViewById(android.R.id.hint);
            this.mEditorError = (TextView)inflate.findViewById(android.R.id.message);
            this.mEditorBottomSpace = inflate.findViewById(android.R.id.empty);
            if (this.mEditorText != null) {
                this.mEditor.setText(this.mEditorText);
            }
            if (this.mEditorHintText != null) {
                this.mEditor.setHint(this.mEditorHintText);
            }
            if (this.mEditorWatcher != null) {
                this.mEditor.addTextChangedListener(this.mEditorWatcher);
            }
            if (this.mEditorPromptText != null && this.mEditorPromptText.length() > 0) {
                this.mEditorPrompt.setText(this.mEditorPromptText);
                this.mEditorPrompt.setVisibility(View.VISIBLE);
            } else {
                this.mEditorPrompt.setVisibility(View.GONE);
            }
            // Runs last, after the views are found, because it calls through to both mEditor and
            // mEditorError.
            this.setEditorErrorMessageInner();
        }
        return inflate;
    }
    
    /**
     * Builds the warning body. Content comes in priority order: the dialog message, then the
     * paired arrays when both are non-empty, then the adapter, then an icon. A non-empty check
     * message shows the checkbox and keeps the view even without content; otherwise the view is
     * returned only when it has content.
     */
    private View setupWarningView(final ViewGroup viewGroup) {
        boolean showView = true;
        if (this.mWarningLayout <= 0) {
            return null;
        }
        final View inflate = this.mInflater.inflate(this.mWarningLayout, viewGroup, false);
        this.mScrollView = (ScrollView)inflate.findViewById(R.id.scrollView);
        this.mMessageView = (TextView)inflate.findViewById(R.id.message);
        boolean hasContent = false;
        boolean hasIcon = false;
        if (this.mMessage != null && this.mMessage.length() > 0) {
            this.mMessageView.setText(this.mMessage);
            this.adjustTextAlignment(this.mMessageView, this.mMessage, TEXTVIEW_MAX_WIDTH);
            this.mMessageView.setVisibility(View.VISIBLE);
            this.customizeTextViewLineFeed(this.mMessageView);
            hasContent = true;
        } else {
            // Without a message the message view is removed, so the paired rows or icon added next
            // take its place in contentPanel.
            this.mMessageView.setVisibility(View.GONE);
            final ViewGroup contentPanel = (ViewGroup)inflate.findViewById(R.id.contentPanel);
            contentPanel.removeView(this.mMessageView);
            if (this.mItemsTitle != null && this.mItemsTitle.length > 0 && this.mItemsMessage != null && this.mItemsMessage.length > 0) {
                this.setupPairedItemView(contentPanel);
                hasContent = true;
            } else if (this.mPairedAdapter != null) {
                this.setupPairedItemView(contentPanel);
                hasContent = true;
            } else if (this.mIcon != null || this.mIconId != 0) {
                this.setupIconView(contentPanel);
                // Icon content gets no scroll margins; the checkbox branch below may still add a
                // top margin.
                this.setScrollViewVerticalMargins(false, false);
                hasIcon = true;
                hasContent = true;
            } else {
                hasContent = false;
            }
        }
        this.mCheckBox = (CheckBox)inflate.findViewById(android.R.id.checkbox);
        if (this.mCheckMessage != null && this.mCheckMessage.length() > 0) {
            this.mCheckBox.setText(this.mCheckMessage);
            this.mCheckBox.setChecked(this.mIsChecked);
            if (this.mOnCheckedListener != null) {
                this.mCheckBox.setOnCheckedChangeListener(this.mOnCheckedListener);
            }
            this.mCheckBox.setVisibility(View.VISIBLE);
            if (hasContent) {
                this.setScrollViewVerticalMargins(true, false);
            } else {
                // A checkbox with nothing above it gets no spacer and no scroll margins.
                this.mShowEmptySpace = false;
                this.setScrollViewVerticalMargins(false, false);
            }
        } else {
            this.mCheckBox.setVisibility(View.GONE);
            // Keeps the zero margins set for the icon; every other case gets both margins.
            if (!hasIcon) {
                this.setScrollViewVerticalMargins(true, true);
            }
            showView = hasContent;
        }
        if (!showView) {
            return null;
        }
        // The height cap listener is installed only when a scroll view exists and the checkbox
        // shows.
        if (this.mScrollView != null && this.mCheckMessage != null && this.mCheckMessage.length() > 0) {
            final ViewGroup buttonPanel = (ViewGroup)this.mWindow.findViewById(R.id.buttonPanel);
            final ViewGroup.LayoutParams scrollViewParams = this.mScrollView.getLayoutParams();
            inflate.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    if (MessageController.this.mTitleView != null) {
                        MessageController.this.mTitleHeight = MessageController.this.mTitleView.getMeasuredHeight();
                    } else {
                        MessageController.this.mTitleHeight = 0;
                    }
                    if (buttonPanel != null) {
                        MessageController.this.mButtonHeight = buttonPanel.getMeasuredHeight() + MessageController.this.mButtonBarDividerHeight;
                    } else {
                        MessageController.this.mButtonHeight = 0;
                    }
                    // The checkbox height is raised to at least DEFAULT_CHECKBOX_HEIGHT, then its
                    // top and bottom margins are added.
                    if (MessageController.this.mCheckBox != null) {
                        MessageController.this.mCheckBoxHeight = MessageController.this.mCheckBox.getMeasuredHeight();
                        if (MessageController.this.mCheckBoxHeight < MessageController.this.DEFAULT_CHECKBOX_HEIGHT) {
                            MessageController.this.mCheckBoxHeight = MessageController.this.DEFAULT_CHECKBOX_HEIGHT;
                        }
                        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)MessageController.this.mCheckBox.getLayoutParams();
                        MessageController.this.mCheckBoxHeight += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                    }
                    final int measuredHeight = MessageController.this.mWindow.getDecorView().getMeasuredHeight();
                    final int verticalMargins = ((ViewGroup.MarginLayoutParams)scrollViewParams).topMargin + ((ViewGroup.MarginLayoutParams)scrollViewParams).bottomMargin;
                    final int maxHeight;
                    if (MessageController.this.mIsHorizontal) {
                        maxHeight = MessageController.this.mMaxHorizontalHeight;
                    } else {
                        maxHeight = MessageController.this.mMaxHeight;
                    }
                    // Space left for the scroll view once checkbox, title and buttons are laid out
                    if (measuredHeight > maxHeight) {
                        MessageController.this.mWarningMaxHeight = maxHeight - MessageController.this.mCheckBoxHeight - MessageController.this.mTitleHeight - MessageController.this.mButtonHeight - verticalMargins;
                    } else {
                        MessageController.this.mWarningMaxHeight = measuredHeight - MessageController.this.mCheckBoxHeight - MessageController.this.mTitleHeight - MessageController.this.mButtonHeight - verticalMargins;
                    }
                    // Example: max 1200, decor 1300, checkbox 80, title 100, buttons 122, scroll
                    // margins 24 give 1200 - 80 - 100 - 122 - 24 = 874; with a decor of 1000 the
                    // 1000 would be used. The scroll view takes that height only when it is
                    // non-zero, differs from the current height and the first child is taller, so
                    // short content keeps its own height.
                    if (MessageController.this.mWarningMaxHeight != 0 && scrollViewParams.height != MessageController.this.mWarningMaxHeight && MessageController.this.mScrollView.getChildAt(0).getHeight() > MessageController.this.mWarningMaxHeight) {
                        scrollViewParams.height = MessageController.this.mWarningMaxHeight;
                        MessageController.this.mScrollView.setLayoutParams(scrollViewParams);
                    }
                }
            });
        }
        return inflate;
    }
    
    public boolean shouldCancelDialog() {
        // The dialog counts as cancelable only when a negative button text exists. The message is posted only when both a listener and a
        // handler are present, but true is returned either way.
        if (!TextUtils.isEmpty(this.mButtonNegativeText)) {
            if (this.mNegativeButtonListener != null && this.mHandler != null) {
                this.mHandler.obtainMessage(DialogInterface.BUTTON_NEGATIVE, this.mNegativeButtonListener).sendToTarget();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Inflates one row, fills its title and message views, clears padding on the last row and
     * inserts it at position index. Since rows are added at 0, 1, 2 in turn, they keep their order
     * and sit ahead of any children the panel already holds.
     */
    private void addPairedItemToPanel(final ViewGroup viewGroup, final int layoutId, final LinearLayout.LayoutParams layoutParams, final CharSequence title, final CharSequence message, final int index, final int count) {
        final View inflate = this.mInflater.inflate(layoutId, viewGroup, false);
        ((TextView)inflate.findViewById(R.id.alertTitle)).setText(title);
        ((TextView)inflate.findViewById(R.id.message)).setText(message);
        if (index == count - 1) {
            inflate.setPadding(0, 0, 0, 0);
        }
        viewGroup.addView(inflate, index, layoutParams);
    }
    
    /**
     * Picks the row layout from mItemsHighlight and adds one row per item, from the adapter when
     * set, otherwise from the arrays indexed up to the title count. The observer calls this again
     * on a cleared panel, so it reads only current data.
     */
    private void setupPairedItemView(final ViewGroup viewGroup) {
        int layoutId = -1;
        // Any other highlight value adds no items.
        if (this.mItemsHighlight == MessageDialog.ITEM_HIGHLIGHT_TITLE) {
            layoutId = this.mPairedItemHTitleLayout;
        } else if (this.mItemsHighlight == MessageDialog.ITEM_HIGHLIGHT_MESSAGE) {
            layoutId = this.mPairedItemHMessageLayout;
        }
        if (layoutId > 0) {
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (this.mPairedAdapter != null) {
                for (int count = this.mPairedAdapter.getCount(), i = 0; i < count; ++i) {
                    this.addPairedItemToPanel(viewGroup, layoutId, layoutParams, this.mPairedAdapter.getItemTitle(i), this.mPairedAdapter.getItemMessage(i), i, count);
                }
            } else {
                for (int length = this.mItemsTitle.length, i = 0; i < length; ++i) {
                    this.addPairedItemToPanel(viewGroup, layoutId, layoutParams, this.mItemsTitle[i], this.mItemsMessage[i], i, length);
                }
            }
        }
    }
    
    /**
     * Adds the icon block at the top of the panel. A resource id wins over a drawable; with
     * neither, the icon is hidden and its padding moves to the message view so the text keeps the
     * same inset.
     */
    private void setupIconView(final ViewGroup viewGroup) {
        final View inflate = this.mInflater.inflate(this.mIconLayout, viewGroup, false);
        this.mIconView = (ImageView)inflate.findViewById(R.id.icon);
        this.mIconMessageView = (TextView)inflate.findViewById(R.id.message);
        this.mIconHintView = (TextView)inflate.findViewById(R.id.iconHint);
        if (this.mIconId != 0) {
            this.mIconView.setImageResource(this.mIconId);
        } else if (this.mIcon != null) {
            this.mIconView.setImageDrawable(this.mIcon);
        } else {
            this.mIconMessageView.setPadding(this.mIconView.getPaddingLeft(), this.mIconView.getPaddingTop(), this.mIconView.getPaddingRight(), this.mIconView.getPaddingBottom());
            this.mIconView.setVisibility(View.GONE);
        }
        if (this.mIconMessage != null && this.mIconMessage.length() > 0) {
            this.mIconMessageView.setText(this.mIconMessage);
            this.mIconMessageView.setVisibility(View.VISIBLE);
        } else {
            this.mIconMessageView.setVisibility(View.GONE);
        }
        if (this.mIconHint != null && this.mIconHint.length() > 0) {
            this.mIconHintView.setText(this.mIconHint);
            this.mIconHintView.setVisibility(View.VISIBLE);
        } else {
            this.mIconHintView.setVisibility(View.GONE);
        }
        viewGroup.addView(inflate, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Each flag applies TEXTVIEW_VERTICAL_MARGIN to that side, or zero; left and right margins are
     * set to zero. Does nothing unless the warning layout has set mScrollView.
     */
    private void setScrollViewVerticalMargins(final boolean topMargin, final boolean bottomMargin) {
        if (this.mScrollView != null) {
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.mScrollView.getLayoutParams();
            layoutParams.setMargins(0, topMargin ? this.TEXTVIEW_VERTICAL_MARGIN : 0, 0, bottomMargin ? this.TEXTVIEW_VERTICAL_MARGIN : 0);
            this.mScrollView.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * Logs the current call stack under TAG at debug level by attaching a freshly filled
     * exception.
     */
    private void printCallStack(final String s) {
        final RuntimeException ex = new RuntimeException(s);
        ex.fillInStackTrace();
        Log.d(MessageController.TAG, "Call stack of function is ", ex);
    }

    /**
     * Width from the theme's dialogWidth attribute, or DEFAULT_SCREEN_WIDTH pixels when it is
     * unset.
     */
    public int getAllowedHorizontalMaxWidth() {
        return this.mHorizontalMaxWidth;
    }

    /**
     * Rebuilds the paired items when the adapter reports a change; it is registered only between
     * onShow and onDismiss.
     */
    private class AdapterDataSetObserver extends DataSetObserver
    {
        public void onChanged() {
            if (MessageController.this.mPairedAdapter != null && MessageController.this.mWindow != null) {
                final ViewGroup viewGroup = (ViewGroup)MessageController.this.mWindow.findViewById(R.id.contentPanel);
                if (viewGroup != null) {
                    // The information type rebuilds the text view found by its fixed id. The
                    // warning type rebuilds the item rows inside the scroll view. Other types
                    // ignore the change.
                    if (MessageController.this.mType == MessageDialog.TYPE_INFORMATION) {
                        // Removes the earlier information view by its fixed id before adding the
                        // rebuilt one at the end of the panel.
                        final View viewById = viewGroup.findViewById(PAIRED_ITEMS_VIEW_ID);
                        if (viewById != null) {
                            viewGroup.removeView(viewById);
                        }
                        viewGroup.addView(MessageController.this.setupInformationView(viewGroup));
                        viewGroup.setVisibility(View.VISIBLE);
                    }
                    else if (MessageController.this.mType == MessageDialog.TYPE_WARNING) {
                        // The rows sit in an inner panel with the contentPanel id under the scroll
                        // view; it is cleared first so setupPairedItemView does not add duplicate
                        // rows.
                        final ViewGroup itemsPanel = (ViewGroup)viewGroup.findViewById(R.id.scrollView).findViewById(R.id.contentPanel);
                        if (itemsPanel != null) {
                            itemsPanel.removeAllViews();
                            MessageController.this.setupPairedItemView(itemsPanel);
                        }
                    }
                }
            }
        }
        
        /**
         * Invalidation needs no action here.
         */
        public void onInvalidated() {
        }
    }
    
    /**
     * Collects builder values and hands them to a MessageController in apply.
     */
    public static class MessageParams extends DialogParams
    {
        public Drawable mIcon;
        public int mIconId;
        public CharSequence mIconMessage;
        public CharSequence mIconHint;
        public CharSequence[] mItemsTitle;
        public CharSequence[] mItemsMessage;
        public PairedItemListAdapter mPairedAdapter;
        public int mItemHighlight;
        public CharSequence mCheckMessage;
        public CompoundButton.OnCheckedChangeListener mCheckBoxListener;
        public boolean mIsChecked;
        public boolean mIsDialogCenter;
        public CheckBox mCheckBox;
        public TextWatcher mEditorWatcher;
        public CharSequence mEditorText;
        public CharSequence mEditorHint;
        public CharSequence mEditorPrompt;
        public CharSequence mEditorError;
        public int mType;
        
        public MessageParams(final Context context) {
            super(context);
        }
        
        /**
         * Copies the values through the controller's setters. The adapter, when set, replaces the
         * arrays; a resource icon wins over a drawable, and a non-null hint selects the
         * three-argument setIcon so the hint is set too. While the views do not exist yet, each
         * setter only stores its value for setupContent.
         */
        public void apply(final MessageController messageController) {
            super.apply(messageController);
            messageController.setType(this.mType);
            if (this.mPairedAdapter != null) {
                messageController.setPairedItem(this.mPairedAdapter, this.mItemHighlight);
            }
            else {
                messageController.setPairedItems(this.mItemsTitle, this.mItemsMessage, this.mItemHighlight);
            }
            messageController.setEditorText(this.mEditorText);
            messageController.setEditorHint(this.mEditorHint);
            messageController.setEditorPromptMessage(this.mEditorPrompt);
            messageController.setEditorErrorMessage(this.mEditorError);
            messageController.setEditorTextWatcher(this.mEditorWatcher);
            messageController.setCheckMessage(this.mCheckMessage, this.mIsChecked);
            messageController.setOnCheckedChangeListener(this.mCheckBoxListener);
            messageController.setDialogCenter(this.mIsDialogCenter);
            if (this.mIconId != 0) {
                messageController.setIcon(this.mIconId);
            }
            else if (this.mIcon != null) {
                if (this.mIconHint != null) {
                    messageController.setIcon(this.mIcon, this.mIconMessage, this.mIconHint);
                }
                else {
                    messageController.setIcon(this.mIcon, this.mIconMessage);
                }
            }
        }
    }
}
