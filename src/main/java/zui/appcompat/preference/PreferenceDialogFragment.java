package zui.appcompat.preference;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.preference.DialogPreference;

import zui.app.MessageDialog;

/**
 * Base dialog for a DialogPreference, built on MessageDialog. Texts, layout and icon are copied
 * from the preference on first creation and read back from saved state after recreation.
 */
public abstract class PreferenceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String SAVE_STATE_NEUTRAL_TEXT = "PreferenceDialogFragment.neutralText";
    protected static final String ARG_KEY = "key";
    private static final String SAVE_STATE_TITLE = "PreferenceDialogFragment.title";
    private static final String SAVE_STATE_POSITIVE_TEXT = "PreferenceDialogFragment.positiveText";
    private static final String SAVE_STATE_NEGATIVE_TEXT = "PreferenceDialogFragment.negativeText";
    private static final String SAVE_STATE_MESSAGE = "PreferenceDialogFragment.message";
    private static final String SAVE_STATE_LAYOUT = "PreferenceDialogFragment.layout";
    private static final String SAVE_STATE_ICON = "PreferenceDialogFragment.icon";
    private DialogPreference mPreference;
    private CharSequence mDialogTitle;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    protected CharSequence mDialogMessage;
    private MessageDialog mDialog;
    private int mWhichButtonClicked;
    private BitmapDrawable mDialogIcon;
    @LayoutRes
    private int mDialogLayoutRes;
    private CharSequence mNeutralButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Fragment rawFragment = getTargetFragment();
        // The preference is found by key through the target fragment. Without one the dialog
        // cannot be bound, so this fails at once.
        if (!(rawFragment instanceof DialogPreference.TargetFragment)) {
            throw new IllegalStateException("Target fragment must implement TargetFragment"
                    + " interface");
        }

        final DialogPreference.TargetFragment fragment = (DialogPreference.TargetFragment) rawFragment;

        final String key = getArguments().getString(ARG_KEY);
        // First creation reads everything from the preference. The neutral text is never read from
        // it; it comes only from setNeutralButtonText or saved state.
        if (savedInstanceState == null) {
            mPreference = (DialogPreference) fragment.findPreference(key);
            mDialogTitle = mPreference.getDialogTitle();
            mPositiveButtonText = mPreference.getPositiveButtonText();
            mNegativeButtonText = mPreference.getNegativeButtonText();
            mDialogMessage = mPreference.getDialogMessage();
            mDialogLayoutRes = mPreference.getDialogLayoutResource();

            final Drawable icon = mPreference.getDialogIcon();
            // Other drawables are drawn into a bitmap at their intrinsic size, so the icon can be
            // saved as a Bitmap parcelable. createBitmap needs that size to be positive.
            if (icon == null || icon instanceof BitmapDrawable) {
                mDialogIcon = (BitmapDrawable) icon;
            } else {
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                        icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
                mDialogIcon = new BitmapDrawable(getResources(), bitmap);
            }
        } else {
            // After recreation mPreference stays null; getPreference looks it up when first asked.
            mDialogTitle = savedInstanceState.getCharSequence(SAVE_STATE_TITLE);
            mPositiveButtonText = savedInstanceState.getCharSequence(SAVE_STATE_POSITIVE_TEXT);
            mNegativeButtonText = savedInstanceState.getCharSequence(SAVE_STATE_NEGATIVE_TEXT);
            mNeutralButtonText = savedInstanceState.getCharSequence(SAVE_STATE_NEUTRAL_TEXT);
            mDialogMessage = savedInstanceState.getCharSequence(SAVE_STATE_MESSAGE);
            // 0 means no custom layout, so the message is shown instead.
            mDialogLayoutRes = savedInstanceState.getInt(SAVE_STATE_LAYOUT, 0);

            Bitmap bitmap = savedInstanceState.getParcelable(SAVE_STATE_ICON);
            if (bitmap != null) {
                mDialogIcon = new BitmapDrawable(getResources(), bitmap);
            }
        }

        // If positive or negative buttons are not specified, use the OK and Cancel buttons
        if (mPositiveButtonText == null) {
            // These defaults are also saved, so a restored dialog keeps the same labels.
            mPositiveButtonText = getActivity().getText(android.R.string.ok);
        }
        if (mNegativeButtonText == null) {
            mNegativeButtonText = getActivity().getText(android.R.string.cancel);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the dialog state
        outState.putCharSequence(SAVE_STATE_TITLE, mDialogTitle);
        outState.putCharSequence(SAVE_STATE_POSITIVE_TEXT, mPositiveButtonText);
        outState.putCharSequence(SAVE_STATE_NEGATIVE_TEXT, mNegativeButtonText);
        outState.putCharSequence(SAVE_STATE_NEUTRAL_TEXT, mNeutralButtonText);
        outState.putCharSequence(SAVE_STATE_MESSAGE, mDialogMessage);
        outState.putInt(SAVE_STATE_LAYOUT, mDialogLayoutRes);
        // Only a non-null icon is stored. A missing key restores as no icon.
        if (mDialogIcon != null) {
            outState.putParcelable(SAVE_STATE_ICON, mDialogIcon.getBitmap());
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // This starts as negative, so closing by back or an outside touch reports false. onClick
        // overwrites it.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        
        MessageDialog.Builder builder = new MessageDialog.Builder(context)
            .setTitle(mDialogTitle)
            .setIcon(mDialogIcon)
            .setPositiveButton(mPositiveButtonText, this)
            .setNegativeButton(mNegativeButtonText, this)
            .setNeutralButton(mNeutralButtonText, this);

        // A content view replaces the message; mDialogMessage is used only when there is no view.
        View contentView = onCreateDialogView(context);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(mDialogMessage);
        }

        // Subclasses get the builder last, so their settings override the ones above.
        onPrepareDialogBuilder(builder);

        mDialog = builder.create();
        mDialog.setShowEmptySpace(false);
        
        // This is false here. Subclasses return true to keep the soft keyboard up.
        if (needInputMethod()) {
            requestInputMethod(mDialog);
        }
        return mDialog;
    }

    /**
     * Get the preference that requested this dialog. Available after {@link #onCreate(Bundle)} has
     * been called on the {@link PreferenceFragment} which launched this dialog.
     *
     * @return the {@link DialogPreference} associated with this
     *         dialog
     */
    public DialogPreference getPreference() {
        // Lazy lookup, needed after recreation because onCreate does not set mPreference then.
        // This requires the target fragment set at launch.
        if (mPreference == null) {
            final String key = getArguments().getString(ARG_KEY);
            mPreference = (DialogPreference) ((DialogPreference.TargetFragment)
                    getTargetFragment()).findPreference(key);
        }
        return mPreference;
    }
    
    /**
     * Sets the text of the positive button of the dialog. This method has to be called
     * after {@link #onCreate(Bundle)} (i.g., in {@link #onBindDialogView(View)}).
     * 
     */
    public void setPositivieButtonText(CharSequence text) {
        mPositiveButtonText = text;
    }
    
    /**
     * @return The text of the positive button of the dialog.
     */
    public CharSequence getPositiveButtonText() {
        return mPositiveButtonText;
    }
    
    /**
     * Sets the text of the negative button of the dialog. This method has to be called
     * after {@link #onCreate(Bundle)} (i.g., in {@link #onBindDialogView(View)}).
     * 
     */
    public void setNegativieButtonText(CharSequence text) {
        mNegativeButtonText = text;
    }
    
    /**
     * @return The dialog
     */
    @Override
    public MessageDialog getDialog() {
        return mDialog;
    }
    
    /**
     * @return The text of the negative button of the dialog.
     */
    public CharSequence getNegativeButtonText() {
        return mNegativeButtonText;
    }
    
    /**
     * Sets the text of the neutral button of the dialog. This method has to be called
     * after {@link #onCreate(Bundle)} (i.g., in {@link #onBindDialogView(View)}).
     * 
     */
    public void setNeutralButtonText(CharSequence text) {
        mNeutralButtonText = text;
    }
    
    /**
     * @return The text of the neutral button of the dialog.
     */
    public CharSequence getNeutralButtonText() {
        return mNeutralButtonText;
    }

    /**
     * Creates the content View for the dialog by inflating the dialog layout resource.
     * Override this method if a custom content View is needed for the dialog. A {@code null}
     * value specifies that there should be no content View set.
     *
     * @return the content View for the dialog, or {@code null} if no layout resource is set
     * @see DialogPreference#getDialogLayoutResource()
     */
    protected View onCreateDialogView(@NonNull Context context) {
        if (mDialogLayoutRes == 0) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so no parent layout params apply to the root.
        return inflater.inflate(mDialogLayoutRes, null);
    }

    /**
     * Called after {@link #onCreateDialogView(Context)} and before
     * {@link #onPrepareDialogBuilder(MessageDialog.Builder)}. This method
     * should be used to initialize any state in the preference from the current dialog. Changing
     * any of the View's in the dialog should be done in {onPrepareDialogBuilder(MessageDialog.Builder)}.
     *
     * @param view The content View of the dialog
     */
    protected void onBindDialogView(View view) {
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked. Use this to set the
     * custom View, set the custom icon, or set a custom
     * {@link android.content.DialogInterface.OnClickListener OnClickListener}. The
     * icon does not need to be set if it is defined by the {@link DialogPreference}.
     *
     * @param builder the dialog builder
     */
    protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
    }

    /**
     * Called when the dialog is dismissed, so its result can be processed.
     *
     * @param positiveResult whether the positive button was clicked (true), or the negative button
     *                       was clicked or the dialog was canceled (false)
     */
    public abstract void onDialogClosed(boolean positiveResult);

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the positive button gives true. Negative, neutral and cancel all give false.
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The click comes before the dismiss, so onDismiss sees the button chosen here.
        mWhichButtonClicked = which;
    }
    
    private void requestInputMethod(Dialog dialog) {
        Window window = dialog.getWindow();
        // ALWAYS_VISIBLE shows the keyboard as soon as the dialog window takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    protected boolean needInputMethod() {
        return false;
    }
}
