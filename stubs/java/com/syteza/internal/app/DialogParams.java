// Stands in for the phone maker's framework dialog parameters: what a builder collects, handed to a DialogController.
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class DialogParams {
    public final Context mContext;
    public Context mParentContext;
    public CharSequence mTitle;
    public int mTitleIconId;
    public Drawable mTitleIcon;
    public View mCustomTitleView;
    public CharSequence mMessage;
    public CharSequence mPositiveButtonText;
    public DialogInterface.OnClickListener mPositiveButtonListener;
    public CharSequence mNegativeButtonText;
    public DialogInterface.OnClickListener mNegativeButtonListener;
    public CharSequence mNeutralButtonText;
    public DialogInterface.OnClickListener mNeutralButtonListener;
    public boolean mIsVerticalBtn;
    public boolean mHideBtnPanelDivider;
    public boolean mCustomizedLF;
    public boolean mCancelable = true;
    public DialogInterface.OnCancelListener mOnCancelListener;
    public DialogInterface.OnDismissListener mOnDismissListener;
    public DialogInterface.OnKeyListener mOnKeyListener;
    public View mView;
    public int mViewLayoutResId;
    public CharSequence[] mItems;
    public ListAdapter mAdapter;
    public Cursor mCursor;
    public String mLabelColumn;
    public String mIsCheckedColumn;
    public DialogInterface.OnClickListener mOnClickListener;
    public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
    public boolean[] mCheckedItems;
    public int mCheckedItem = -1;
    public boolean mIsMultiChoice;
    public boolean mIsSingleChoice;
    public AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public DialogParams(Context context) {
        mContext = context;
    }

    /** Copies all but the cancel, dismiss and key listeners (the builder sets those on the dialog). */
    public void apply(DialogController controller) {
        controller.mTitle = mTitle;
        controller.mTitleIconId = mTitleIconId;
        controller.mTitleIcon = mTitleIcon;
        controller.mCustomTitleView = mCustomTitleView;
        controller.mMessage = mMessage;
        controller.mButtonPositiveText = mPositiveButtonText;
        controller.mPositiveButtonListener = mPositiveButtonListener;
        controller.mButtonNegativeText = mNegativeButtonText;
        controller.mNegativeButtonListener = mNegativeButtonListener;
        controller.mButtonNeutralText = mNeutralButtonText;
        controller.mNeutralButtonListener = mNeutralButtonListener;
        controller.mIsVerticalBtn = mIsVerticalBtn;
        controller.mHideBtnPanelDivider = mHideBtnPanelDivider;
        controller.mCustomizedLF = mCustomizedLF;
        controller.mCustomView = mView;
        controller.mViewLayoutResId = mViewLayoutResId;
        if (mItems != null || mAdapter != null || mCursor != null) {
            controller.mListView = createListView(controller.mDialogInterface);
        }
    }

    private ListView createListView(final DialogInterface dialog) {
        final ListView list = new ListView(mContext);
        int itemLayout = mIsMultiChoice ? android.R.layout.simple_list_item_multiple_choice
                : mIsSingleChoice ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_1;
        ListAdapter adapter = mAdapter;
        if (mCursor != null) {
            adapter = new SimpleCursorAdapter(mContext, itemLayout, mCursor,
                    new String[] {mLabelColumn}, new int[] {android.R.id.text1}, 0);
        } else if (mItems != null) {
            adapter = new ArrayAdapter<>(mContext, itemLayout, android.R.id.text1, mItems);
        }
        list.setAdapter(adapter);
        if (mIsMultiChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (mCursor != null && mIsCheckedColumn != null && mCursor.moveToFirst()) {
                int column = mCursor.getColumnIndexOrThrow(mIsCheckedColumn);
                do {
                    list.setItemChecked(mCursor.getPosition(), mCursor.getInt(column) == 1);
                } while (mCursor.moveToNext());
            } else if (mCheckedItems != null) {
                for (int i = 0; i < mCheckedItems.length; i++) {
                    list.setItemChecked(i, mCheckedItems[i]);
                }
            }
        } else if (mIsSingleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (mCheckedItem > -1) {
                list.setItemChecked(mCheckedItem, true);
                list.setSelection(mCheckedItem);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mIsMultiChoice) {
                    if (mCheckedItems != null && position < mCheckedItems.length) {
                        mCheckedItems[position] = list.isItemChecked(position);
                    }
                    if (mOnCheckboxClickListener != null) {
                        mOnCheckboxClickListener.onClick(dialog, position, list.isItemChecked(position));
                    }
                } else {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(dialog, position);
                    }
                    // A plain list closes on a tap; a single-choice list leaves that to its listener.
                    if (!mIsSingleChoice) {
                        dialog.dismiss();
                    }
                }
            }
        });
        if (mOnItemSelectedListener != null) {
            list.setOnItemSelectedListener(mOnItemSelectedListener);
        }
        return list;
    }
}
