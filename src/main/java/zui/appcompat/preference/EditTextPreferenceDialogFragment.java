/*
 * Edit dialog for an androidx EditTextPreference, built on PreferenceDialogFragment and a
 * MessageDialog builder. onCreate decides the starting text and inflates the editor view once. The
 * starting text comes from the preference on first creation and from saved state after recreation.
 * onCreateDialogView then fills that view, showing the dialog message as a hint or an empty
 * placeholder instead. On a positive close, the typed text goes to the preference's change
 * listener and is stored only if the listener accepts it.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import zui.app.MessageDialog;
import zui.platform.R;

public class EditTextPreferenceDialogFragment extends PreferenceDialogFragment {
    /**
     * Bundle key under which mText is kept across recreation.
     */
    private static final String SAVE_STATE_TEXT = "EditTextPreferenceDialogFragment.text";

    private  EditText mEditText;
    private CharSequence mText;
    private View mContentView;

    /**
     * Only the preference key travels in the arguments, stored under the base class's ARG_KEY.
     */
    public static EditTextPreferenceDialogFragment newInstance(String key) {
        final EditTextPreferenceDialogFragment
                fragment = new EditTextPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First creation starts from the preference's stored text; after recreation the saved copy
        // is used, which may be null.
        if (savedInstanceState == null) {
            mText = getEditTextPreference().getText();
        } else {
            mText = savedInstanceState.getCharSequence(SAVE_STATE_TEXT);
        }


        // The editor is inflated here, not in onCreateDialogView, so mEditText exists from
        // creation on; getActivity must be non-null at this point.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.message_dialog_editor,null,false);
        mEditText = (EditText)mContentView.findViewById(android.R.id.edit);
    }

    @Override
    protected View onCreateDialogView(Context context){
        // A null text leaves the editor's own content as it is.
        if (mText != null) {
            mEditText.setText(mText);
        }

        TextView hintTV = (TextView)mContentView.findViewById(android.R.id.hint);
        View emptyView = mContentView.findViewById(android.R.id.empty);

        // Exactly one of hint and placeholder is shown; for example, a null or empty message shows
        // the placeholder and hides the hint.
        if(!TextUtils.isEmpty(mDialogMessage)){
            hintTV.setText(mDialogMessage);
            hintTV.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }else{
            hintTV.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        return mContentView;
    }

    @Override
    protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Asks the builder to centre the dialog on screen.
        builder.setDialogCenter(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(SAVE_STATE_TEXT, mText);
    }

    private androidx.preference.EditTextPreference getEditTextPreference() {
        // The cast is unchecked; if the preference behind the key is not an EditTextPreference, a
        // ClassCastException is thrown.
        return (androidx.preference.EditTextPreference) getPreference();
    }

    @Override
    @CallSuper
    public void onDialogClosed(boolean positiveResult) {
        // A negative result discards the typed text; a positive one still writes nothing if the
        // change listener returns false.
        if (positiveResult) {
            String value = mEditText.getText().toString();
            if (getEditTextPreference().callChangeListener(value)) {
                getEditTextPreference().setText(value);
            }
        }
    }

    /**
     * Null until onCreate has inflated the editor view.
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * The boolean return value will determine if a soft keyboard
     * is necessary to enter data into the EditText. Override this
     * method if you do not need text input.
     *
     * @return True if this dialog needs the automatic appearance of the
     *         soft keyboard, false otherwise.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    protected boolean needInputMethod() {
        // Since the EditText is in the dialog, we'll want the keyboard on.
        return true;
    }
}
