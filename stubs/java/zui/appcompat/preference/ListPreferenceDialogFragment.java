// Stands in for the phone maker's framework list preference dialog: a single-choice MessageDialog for an androidx ListPreference.
package zui.appcompat.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.ListPreference;

import zui.app.MessageDialog;

public class ListPreferenceDialogFragment extends PreferenceDialogFragment {
    private static final String SAVE_STATE_INDEX = "ListPreferenceDialogFragment.index";

    private int mClickedDialogEntryIndex;

    public static ListPreferenceDialogFragment newInstance(String key) {
        ListPreferenceDialogFragment fragment = new ListPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClickedDialogEntryIndex = savedInstanceState == null
                ? getListPreference().findIndexOfValue(getListPreference().getValue())
                : savedInstanceState.getInt(SAVE_STATE_INDEX, -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_INDEX, mClickedDialogEntryIndex);
    }

    @Override
    protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A tap on an entry chooses it and closes the dialog, so there is no OK button.
        builder.setSingleChoiceItems(getListPreference().getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                        ListPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton((CharSequence) null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mClickedDialogEntryIndex >= 0) {
            String value = getListPreference().getEntryValues()[mClickedDialogEntryIndex].toString();
            if (getListPreference().callChangeListener(value)) {
                getListPreference().setValue(value);
            }
        }
    }

    private ListPreference getListPreference() {
        return (ListPreference) getPreference();
    }
}
