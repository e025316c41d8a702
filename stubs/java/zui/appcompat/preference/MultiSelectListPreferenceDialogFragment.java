// Stands in for the phone maker's framework multi-select preference dialog: a multi-choice MessageDialog for an androidx MultiSelectListPreference.
package zui.appcompat.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zui.app.MessageDialog;

public class MultiSelectListPreferenceDialogFragment extends PreferenceDialogFragment {
    private static final String SAVE_STATE_VALUES = "MultiSelectListPreferenceDialogFragment.values";
    private static final String SAVE_STATE_CHANGED = "MultiSelectListPreferenceDialogFragment.changed";

    private final Set<String> mNewValues = new HashSet<>();
    private boolean mPreferenceChanged;

    public static MultiSelectListPreferenceDialogFragment newInstance(String key) {
        MultiSelectListPreferenceDialogFragment fragment = new MultiSelectListPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mNewValues.addAll(getListPreference().getValues());
        } else {
            mNewValues.addAll(savedInstanceState.getStringArrayList(SAVE_STATE_VALUES));
            mPreferenceChanged = savedInstanceState.getBoolean(SAVE_STATE_CHANGED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(SAVE_STATE_VALUES, new ArrayList<>(mNewValues));
        outState.putBoolean(SAVE_STATE_CHANGED, mPreferenceChanged);
    }

    @Override
    protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final CharSequence[] values = getListPreference().getEntryValues();
        boolean[] checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            checked[i] = mNewValues.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getListPreference().getEntries(), checked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        boolean changed = isChecked ? mNewValues.add(values[which].toString())
                                : mNewValues.remove(values[which].toString());
                        mPreferenceChanged |= changed;
                    }
                });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mPreferenceChanged) {
            Set<String> values = new HashSet<>(mNewValues);
            if (getListPreference().callChangeListener(values)) {
                getListPreference().setValues(values);
            }
        }
        mPreferenceChanged = false;
    }

    private MultiSelectListPreference getListPreference() {
        return (MultiSelectListPreference) getPreference();
    }
}
