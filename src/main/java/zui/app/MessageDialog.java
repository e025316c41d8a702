package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syteza.internal.app.MessageController;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.PairedItemListAdapter;

/**
 * A alert dialog is used for creating key messages and warnings. This dialog
 * can contain one title, two buttons or a group of list items, and a vice
 * message. The dialog also can have an icon for the title, an icon for the
 * message and the vice message.
 * 
 * <p>
 * This class uses a builder to create the dialog. {@link Builder} encapsulation
 * various parameters of the message. And the {@link Builder#create()} or
 * {@link Builder#show()} method returns a MessageDialog with the specified
 * parameters.
 * </p>
 * 
 * <p>
 * The example codes below show creating MessageDialog by Builder.
 * </p>
 * 
 * <pre class="prettyprint">
 * MessageDialog.Builder builder = new MessageDialog.Builder(MessageDialogActivity.this);
 * builder.setCustomTitle(title);
 * builder.setMessage(&quot;MESSAGE&quot;);
 * builder.setPositiveButton(R.string.confirm,
 * 	new DialogInterface.OnClickListener() {
 * 		public void onClick(DialogInterface dialog, int id) {
 *          dialog.dismiss();
 *      }
 * 	});
 * builder.setNegativeButton(R.string.cancel,
 * 	new DialogInterface.OnClickListener() {
 * 		public void onClick(DialogInterface dialog, int id) {
 *          dialog.cancel();
 *      }
 * 	});
 * MessageDialog dialog = builder.create();
 * dialog.show();
 * </pre>
 * 
 * @see PairedItemListAdapter
 * 
 */
public class MessageDialog extends BaseDialog {

	/**
	 * It is a item type which would be a warning one in the dialog.
	 */
	public final static int TYPE_WARNING = 0;
	/**
	 * It is a item type which would be a information one in the dialog.
	 */
	public final static int TYPE_INFORMATION = 1;
	/**
	 * It is a item type which would be an input one in the dialog.
	 */
	public final static int TYPE_TEXTINPUT = 2;

	/**
	 * Disable the item highlight by assigning this value to setPairedItems.
	 * @see Builder#setPairedItems(int, int, int)
	 */
	public final static int ITEM_HIGHLIGHT_NOTHING = 0;

	/**
	 * Enable the item highlight on the first TextView of each item
	 * by assigning this value to setPairedItems.
	 * @see Builder#setPairedItems(int, int, int)
	 */
	public final static int ITEM_HIGHLIGHT_TITLE = 1;

	/**
	 * Enable the item highlight on the second TextView of each item 
	 * by assigning this value to setPairedItems.
	 * @see Builder#setPairedItems(int, int, int)
	 */
	public final static int ITEM_HIGHLIGHT_MESSAGE = 2;

	private final int MAX_MENU_ITEM_COUNT = 9;

	private DisplayMetrics mDm = new DisplayMetrics();
	private int mMaxHeight;

	/**
	 * The offset is used for adjusting Dialog's width and its bottom padding
	 */
	private int mDialogOffset;

	private boolean mIsPCMode = false;

	protected MessageDialog(Context context) {
		this(context, 0);
	}

	protected MessageDialog(Context context, int theme) {
		this(context, theme, true);
	}

	/**
	 * A false createContextThemeWrapper makes the given context the parent context. create()
	 * passes true and sets the parent context itself afterwards.
	 */
	MessageDialog(Context context, int themeResId,
			boolean createContextThemeWrapper) {
		super(context, themeResId, R.attr.messageDialogTheme,
				R.style.Theme_Zui_MessageDialog, createContextThemeWrapper);
		// The controller is built after the superclass constructor, because it needs the dialog's
		// context and window, which exist only from then on.
		mController = new MessageController(getContext(), this, getWindow());
		// The offset is read from the passed context, not from the themed dialog context.
		mDialogOffset = context.getResources().getDimensionPixelSize(
				R.dimen.bottom_dialog_offset_zui);
		if (!createContextThemeWrapper) {
			setParentContext(context);
		}
		// PC mode is sampled once per dialog. A mode change after construction is not seen by this
		// instance.
		mIsPCMode = CommonUtils.isPCMode();
	}

	public void setMessageDialogType(int type) {
		// Only types 0 to 2 are accepted; any other value is ignored and the current type is kept.
		if (type >= TYPE_WARNING && type <= TYPE_TEXTINPUT) {
			((MessageController) mController).setType(type);
		}
	}

	/**
	 * Set editor text in the dialog.
	 * 
	 * @param text Editor text.
	 */
	public void setEditorText(CharSequence text) {
		((MessageController) mController).setEditorText(text);
	}

	/**
	 * Return the editor text.
	 * 
	 * @return Editor text.
	 */
	public CharSequence getEditorText() {
		return ((MessageController) mController).getEditorText();
	}

	/**
	 * Set editor hint in the dialog.
	 * 
	 * @param hint Editor hint.
	 */
	public void setEditorHint(CharSequence hint) {
		((MessageController) mController).setEditorHint(hint);
	}

	/**
	 * Return the editor hint text.
	 * 
	 * @return Editor hint text.
	 */
	public CharSequence getEditorHintText() {
		return ((MessageController) mController).getEditorHintText();
	}

	/**
	 * Set editor prompt in the dialog.
	 * 
	 * @param message Editor prompt.
	 */
	public void setEditorPromptMessage(CharSequence message) {
		((MessageController) mController).setEditorPromptMessage(message);
	}

	/**
	 * Return the editor prompt text.
	 * 
	 * @see #setEditorPromptMessage(CharSequence)
	 * @return Editor prompt text.
	 */
	public CharSequence getEditorPromptText() {
		return ((MessageController) mController).getEditorPromptText();
	}

	/**
	 * Set editor error message in the dialog.
	 * 
	 * @param message Editor error message.
	 */
	public void setEditorErrorMessage(CharSequence message) {
		((MessageController) mController).setEditorErrorMessage(message);
	}

	/**
	 * Return the editor error text.
	 * 
	 * @return Editor error text.
	 */
	public CharSequence getEditorErrorMessage() {
		return ((MessageController) mController).getEditorErrorText();
	}

	/**
	 * Set a editor text watcher to monitor the editor text changing.
	 * 
	 * @param watcher Editor text watcher.
	 */
	public void setEditorTextWatcher(TextWatcher watcher) {
		((MessageController) mController).setEditorTextWatcher(watcher);
	}

	/**
	 * Return a editor in the dialog.
	 * 
	 * @return Editor.
	 */
	public EditText getEditor() {
		return ((MessageController) mController).getEditor();
	}

	/**
	 * Set a check widget in the dialog.
	 * 
	 * @param message Check message.
	 * @param isChecked Checked state.
	 * @see Builder#setCheckMessage(CharSequence, boolean)
	 */
	public void setCheckMessage(CharSequence message, boolean isChecked) {
		((MessageController) mController).setCheckMessage(message, isChecked);
	}

	/**
	 * Register a callback to be invoked when the check state for the check
	 * widget is changed.
	 * 
	 * @param listener Callback for checked state.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		((MessageController) mController).setOnCheckedChangeListener(listener);
	}

	/**
	 * Return the check widget in the dialog.
	 * 
	 * @return Check widget.
	 */
	public CheckBox getCheckWidget() {
		return ((MessageController) mController).getCheckBox();
	}

	/**
	 * Set the drawable object with the specified message which is used as icon
	 * type. The message would play the vice message role in the dialog. If
	 * applications want to set the check box in the dialog, call the function
	 * {@link #setCheckMessage(CharSequence, boolean)}directly. Do not show the
	 * vice message, passing null as the parameter.
	 * 
	 * @param icon The image drawable object to show.
	 * @param iconMessage The vice message shown below the image.
	 */
	public void setIcon(Drawable icon, CharSequence iconMessage) {
		((MessageController) mController).setIcon(icon, iconMessage);
	}

	/**
	 * @hide
	 */
	@Override
	public void show() {
		// The rotation is read once, before showing. The horizontal-mode decision below uses this
		// same value, even after the center flag has changed.
		int rotation = mWindowManager.getDefaultDisplay().getRotation();

		// This applies only to TYPE_TEXTINPUT dialogs on versions newer than "11.5": they are
		// centered in landscape and bottom-anchored in portrait. The builder's center flag,
		// applied in create(), is replaced here before super.show() runs.
		if (CommonUtils.isNewerThanVersion("11.5")) {
			if (((MessageController) mController).getType() == TYPE_TEXTINPUT) {
				if (isInLandscape(rotation)) {
					setDialogCenter(true);
				} else {
					setDialogCenter(false);
				}
			}
		}

		super.show();
		// On pad products the dialog is centered after super.show(), whatever was decided above,
		// and gets the center width. Every later step in show() then takes the centered branch.
		if (CommonUtils.isPadProduct()) {
			setDialogCenter(true);
			adjustCenterDialogWidth();
		}

		// Horizontal mode needs both landscape and a bottom-anchored dialog. A centered dialog is
		// never put in horizontal mode, even in landscape.
		if (isInLandscape(rotation) && !mIsDialogCenter) {
			((MessageController) mController).setInHorizontalMode(true);
		} else {
			((MessageController) mController).setInHorizontalMode(false);
		}
		// PC mode is only ever switched on here, never back off, and it reflects the value read in
		// the constructor.
		if (mIsPCMode) {
			((MessageController) mController).setInPCMode(true);
		}

		// Bottom-anchored dialogs get their width, gravity and the item-count animation here.
		// Centered dialogs use one fixed animation and keep the width set by
		// adjustCenterDialogWidth(), or their default.
		if (!mIsDialogCenter) {
			adjustDialogWidthAndGravity();
			setWindowAnimation();
		} else {
			getWindow().setWindowAnimations(R.style.Animation_Zui_Dialog);
		}
		((MessageController) mController).onShow();
	}

	/**
	 * @hide
	 */
	@Override
	public void dismiss() {
		((MessageController) mController).onDismiss();
		// The controller is told first, so its dismiss handling runs while the dialog is still
		// showing.
		super.dismiss();
	}

	/**
	 * Invoke the animation according to the rotation changing.
	 */
	private void setWindowAnimation() {
		int shortStyle;
		int mediumStyle;
		int longStyle;
		if (isInLandscape(mWindowManager.getDefaultDisplay().getRotation())) {
			shortStyle = R.style.ActionBarShortMenuForLandscape;
			mediumStyle = R.style.ActionBarMediumMenuForLandscape;
			longStyle = R.style.ActionBarLongMenuForLandscape;
		} else {
			shortStyle = R.style.ActionBarShortMenu;
			mediumStyle = R.style.ActionBarMediumMenu;
			longStyle = R.style.ActionBarLongMenu;
		}

		ListView listView = getListView();
		// With a list view but a null adapter, no animation is set here and the window keeps
		// whatever it had. Without any list view, the medium style is used.
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				int itemCount = adapter.getCount();
				// MAX_MENU_ITEM_COUNT is 9, so the bounds are 9 / 3 = 3 and 9 / 3 * 2 = 6. One or
				// two items get the short style and three to five get the medium style. Six or
				// more items, and also an adapter with 0 items, fall through to the long style.
				if (itemCount > 0 && itemCount < MAX_MENU_ITEM_COUNT / 3) {
					getWindow().setWindowAnimations(shortStyle);
				} else if (itemCount >= MAX_MENU_ITEM_COUNT / 3
						&& itemCount < MAX_MENU_ITEM_COUNT / 3 * 2) {
					getWindow().setWindowAnimations(mediumStyle);
				} else {
					getWindow().setWindowAnimations(longStyle);
				}
			}
		} else {
			getWindow().setWindowAnimations(mediumStyle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Heights are clamped only when the window gains focus. By then the decor view has been
		// laid out, so its getHeight() is a real measured value to compare with the limit.
		if (hasFocus) {
			if (mIsPCMode) {
				adjustPCModeDialogHeight();
			} else {
				adjustDialogHeight();
			}
		}
	}

	/**
	 * Override it to handle the back key event.
	 */
	@Override
	public void onBackPressed() {
		// Back cancels only when the controller allows it. super.onBackPressed() is not called, so
		// the default back handling never runs here.
		if (((MessageController) mController).shouldCancelDialog()) {
			cancel();
		}
	}

	/**
	 * Handle the back key event in the orientation changed    
	 */
	@Override
	public void setCancelableOnOrientation(boolean flag) {
		super.setCancelableOnOrientation(flag);
	}

	/**
	 * Set whether to enable the empty space below the list.
	 * 
	 * Set the boolean variable to ZList's after the MessageController be created and before ZList show.
	 *
	 */
	public void setShowEmptySpace(boolean limit) {
		((MessageController) mController).setShowEmptySpace(limit);
	}

	/**
	 * @hide
	 */
	public void setDialogCenter(boolean isCenter) {
		// The flag is kept both here and in the controller. show() and the adjust methods read the
		// local copy, so both must be set together through this method.
		mIsDialogCenter = isCenter;
		((MessageController) mController).setDialogCenter(isCenter);
	}

	private void adjustDialogWidthAndGravity() {
		WindowManager.LayoutParams p = getWindow().getAttributes();

		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		// mDm is refilled before every use, so a rotation since the last call is taken into
		// account.
		mWindowManager.getDefaultDisplay().getMetrics(mDm);

		// In landscape on versions newer than "11.5", the dialog is anchored bottom-right with p.x
		// as the right gap. Otherwise it is only bottom-anchored, and p.x is left as it was.
		if (CommonUtils.isNewerThanVersion("11.5") && isInLandscape(rotation)) {
			getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			p.x = mDialogOffset;
		} else {
			getWindow().setGravity(Gravity.BOTTOM);
		}
		p.y = mDialogOffset;
		// The default width leaves mDialogOffset on both sides. For example, with 1080 px and an
		// offset of 24 px the width is 1080 - 48 = 1032 px. p.y keeps the same gap from the bottom
		// edge.
		p.width = mDm.widthPixels - mDialogOffset * 2;

		View decorView = mWindow.getDecorView();
		if (decorView != null) {
			// The cap below applies only when the decor view is not wider than the available
			// width. A wider decor view keeps the full available width set above.
			if (decorView.getWidth() <= mDm.widthPixels - mDialogOffset * 2) {
				int maxWidth;
				// Rotations 90 and 270 take the controller's horizontal max width. Any other
				// rotation is bounded only by the available width.
				if (rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) {
					maxWidth = ((MessageController) mController)
							.getAllowedHorizontalMaxWidth();
				} else {
					maxWidth = mDm.widthPixels - mDialogOffset * 2;
				}

				// This keeps p.width at the smaller of the allowed value and the available width,
				// so it never exceeds screen width minus both offsets.
				if (maxWidth < mDm.widthPixels - mDialogOffset * 2) {
					p.width = maxWidth;
				} else {
					p.width = mDm.widthPixels - mDialogOffset * 2;
				}
			}
		}

		getWindow().setAttributes(p);
	}

	/**
	 * This is false until setDialogCenter() is called, which create() always does with the
	 * builder's value.
	 */
	private boolean mIsDialogCenter;

	private void adjustDialogHeight() {
		mWindowManager.getDefaultDisplay().getMetrics(mDm);
		View decorView = mWindow.getDecorView();

		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		// The limit depends on two things: centered or bottom-anchored, and landscape or portrait.
		// Each of the four cases asks the controller for a different maximum.
		if (mIsDialogCenter) {
			if (isInLandscape(rotation)) {
				mMaxHeight = ((MessageController) mController)
						.getCenterDialogMaxHorizontalHeight();
			} else {
				mMaxHeight = ((MessageController) mController)
						.getCenterDialogMaxHeight();
			}
		} else {
			if (isInLandscape(rotation)) {
				mMaxHeight = mController.getAllowedMaxHorizontalHeight();
			} else {
				mMaxHeight = mController.getAllowedMaxHeight();
			}
		}

		// The height is set only when the laid-out decor view is taller than the limit. Otherwise
		// the window height is left alone.
		if (decorView != null && decorView.getHeight() > mMaxHeight) {
			WindowManager.LayoutParams p = mWindow.getAttributes();
			p.height = mMaxHeight;
			mWindow.setAttributes(p);
		}
	}

	private void adjustPCModeDialogHeight() {
		// Without a parent context, nothing is adjusted in PC mode, and mMaxHeight keeps its
		// previous value.
		if (getParentContext() != null) {
			DisplayMetrics dm = getParentContext().getResources()
					.getDisplayMetrics();
			View decorView = mWindow.getDecorView();
			// The PC-mode height limit is 450/516 of the parent display height, about 87%. For
			// example, 1080 px gives 1080 * 450 / 516 = 941 px. The multiplication comes first so
			// integer division does not lose the fraction.
			mMaxHeight = dm.heightPixels * 450 / 516;
			// The window is only ever shrunk to the limit, never enlarged. A shorter dialog keeps
			// its wrapped height.
			if (decorView != null && decorView.getHeight() > mMaxHeight) {
				WindowManager.LayoutParams p = mWindow.getAttributes();
				p.height = mMaxHeight;
				mWindow.setAttributes(p);
			}
		}
	}

	private void adjustCenterDialogWidth() {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		int width = ((MessageController) mController).getCenterDialogWidth();
		// Without a parent context, or outside PC mode, the controller's center width is used
		// unchanged.
		if (getParentContext() != null) {
			DisplayMetrics dm = getParentContext().getResources()
					.getDisplayMetrics();
			if (mIsPCMode) {
				// In PC mode the width is the smaller of 400/700 of the parent display width and
				// the controller's center width. For example, a 1920 px display gives 1920 * 400 /
				// 700 = 1097 px.
				p.width = Math.min(dm.widthPixels * 400 / 700, width);
			} else {
				p.width = width;
			}

		} else {
			p.width = width;
		}
		getWindow().setAttributes(p);
	}

	/**
	 * <p>
	 * Class to construct and show the message dialog. The Builder allows
	 * setting into the dialog.
	 * </p>
	 * 
	 */
	public static class Builder {
		private int mTheme;
		/**
		 * P collects every setting until create(). Values from resource ids are resolved at once
		 * with the themed context.
		 */
		private final MessageController.MessageParams P;

		/**
		 * Constructor using a context and theme for this MessageDialog
		 * and the style default.
		 * 
		 * @param context The context the alert should run in.
		 */
		public Builder(Context context) {
			// A theme of 0 lets resolveDialogTheme fall back to messageDialogTheme or the default
			// style.
			this(context, resolveDialogTheme(context, 0,
					R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog));
		}

		/**
		 * Constructor using a context and theme for this MessageDialog
		 * and the style default. This Builder also sets the theme id
		 * used for creating the dialog.
		 * 
		 * @param context The context the dialog should run in.
		 * @param theme The resId to use for the dialog's theme.
		 */
		public Builder(Context context, int theme) {
			mTheme = resolveDialogTheme(context, theme,
					R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog);
			// P.mContext is the themed wrapper used for resources. The raw context is kept
			// separately as the parent context.
			P = new MessageController.MessageParams(new ContextThemeWrapper(context, mTheme));
			P.mParentContext = context;
		}

		/**
		 * Return a {@link Context} using a theme.
		 * 
		 * @return Context.
		 */
		public Context getContext() {
			return P.mContext;
		}

		/**
		 * Set up a dialog type.
		 * 
		 * @param type The dialog type.
		 * 
		 * @return It returns the builder.
		 */
		public Builder setMessageDialogType(int type) {
			// As in the dialog, only types 0 to 2 are stored; anything else keeps the previous
			// type.
			if (type >= TYPE_WARNING && type <= TYPE_TEXTINPUT) {
				P.mType = type;
			}
			return this;
		}

		/**
		 * Set the title using the given resource id. The title will not be
		 * showed if this function is not called or passing null as the
		 * parameter.
		 * 
		 * @param titleId The resource of id of the message to show in the
		 *            title.
		 * @return Return itself.
		 */
		public Builder setTitle(int titleId) {
			P.mTitle = P.mContext.getText(titleId);
			return this;
		}

		/**
		 * Set the title with the given text. The title will not be showed if
		 * this function is not called or passing null as the parameter.
		 * 
		 * @param title The text to show in the title.
		 * @return Return itself.
		 */
		public Builder setTitle(CharSequence title) {
			P.mTitle = title;
			return this;
		}

		/**
		 * Set a icon for the title with the resource id of the icon.
		 * 
		 * @param iconId The resource id of the icon.
		 * @return Itself.
		 */
		public Builder setTitleIcon(int iconId) {
			P.mTitleIconId = iconId;
			return this;
		}

		/**
		 * Set a icon for the title with the Drawable object of the icon.
		 * 
		 * @param icon The Drawable object of the icon.
		 * @return Itself.
		 */
		public Builder setTitleIcon(Drawable icon) {
			P.mTitleIcon = icon;
			return this;
		}

		/**
		 * @hide Set a icon for the title with the attribute id of the icon.
		 * 
		 * @param attrId Contains an attribute id. It is obtained from the
		 *            current context's theme.
		 * @return Itself.
		 */
		public Builder setTitleIconAttribute(int attrId) {
			TypedValue value = new TypedValue();
			// If the attribute does not resolve, value.resourceId stays 0 and the title icon id
			// becomes 0.
			P.mContext.getTheme().resolveAttribute(attrId, value, true);
			P.mTitleIconId = value.resourceId;
			return this;
		}

		/**
		 * Set the title to display using a custom view.
		 * 
		 * @param customTitleView The custom View to use as the title.
		 * @return Return itself.
		 */
		public Builder setCustomTitle(View customTitleView) {
			P.mCustomTitleView = customTitleView;
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog
		 * is pressed.
		 * 
		 * @param textId The resource id of the text to display in the positive
		 *            button.
		 * @param listener The button to add to the dialog.
		 * @return It returns the builder.
		 */
		public Builder setPositiveButton(int textId,
				final DialogInterface.OnClickListener listener) {
			P.mPositiveButtonText = P.mContext.getText(textId);
			P.mPositiveButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog
		 * is pressed.
		 * 
		 * @param text The text to display in the positive button.
		 * @param listener The button to add to the dialog.
		 * @return Builder
		 */
		public Builder setPositiveButton(CharSequence text,
				final DialogInterface.OnClickListener listener) {
			P.mPositiveButtonText = text;
			P.mPositiveButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog
		 * is pressed.
		 * 
		 * @param textId The resource id of the text to display in the negative
		 *            button.
		 * @param listener The button to add to the dialog.
		 * @return It returns the builder.
		 */
		public Builder setNegativeButton(int textId,
				final DialogInterface.OnClickListener listener) {
			P.mNegativeButtonText = P.mContext.getText(textId);
			P.mNegativeButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog
		 * is pressed.
		 * 
		 * @param text The text to display in the negative button.
		 * @param listener The button to add to the dialog.
		 * @return Builder
		 */
		public Builder setNegativeButton(CharSequence text,
				final DialogInterface.OnClickListener listener) {
			P.mNegativeButtonText = text;
			P.mNegativeButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the neutral button of the dialog is
		 * pressed.
		 * 
		 * @param textId The resource id of the text to display in the neutral
		 *            button.
		 * @param listener The button to add to the dialog.
		 * @return It returns the builder.
		 */
		public Builder setNeutralButton(int textId,
				final DialogInterface.OnClickListener listener) {
			P.mNeutralButtonText = P.mContext.getText(textId);
			P.mNeutralButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the neutral button of the dialog is
		 * pressed.
		 * 
		 * @param text The text to display in the neutral button.
		 * @param listener The button to add to the dialog.
		 * @return Builder
		 */
		public Builder setNeutralButton(CharSequence text,
				final DialogInterface.OnClickListener listener) {
			P.mNeutralButtonText = text;
			P.mNeutralButtonListener = listener;
			return this;
		}

		/**
		 * Set alignment of dialog buttons in the dialog.
		 * 
		 * @param aligned If <code>ture</code>, lay out buttons vertically.
		 * @return It returns the builder.
		 */
		public Builder setButtonsVerticalAligned(boolean aligned) {
			P.mIsVerticalBtn = aligned;
			return this;
		}

		/**
		 * Set a listener to be invoked when the dialog is dismissed.
		 * 
		 * @param listener The listener to be invoked.
		 * @return Builder
		 */
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			P.mOnDismissListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when a hardware key event is dispatched
		 * to the dialog.
		 * 
		 * @param listener The listener to be invoked.
		 * @return Builder
		 */
		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			P.mOnKeyListener = listener;
			return this;
		}

		/**
		 * Sets whether the dialog is cancelable or not.
		 * 
		 * @param cancelable <code>TRUE</code> if the dialog is cancelable,
		 *            <code>FALSE</code> otherwise.
		 * @return Builder
		 */
		public Builder setCancelable(boolean cancelable) {
			P.mCancelable = cancelable;
			return this;
		}

		/**
		 * Set a listener to be invoked when the dialog is canceled.
		 * 
		 * @param onCancelListener The listener to be invoked when the dialog is
		 *            canceled.
		 * @return Builder
		 */
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			P.mOnCancelListener = onCancelListener;
			return this;
		}

		/**
		 * @hide
		 */
		public Builder setView(int layoutResId) {
			// A layout id and a view are exclusive: each setView form clears the other.
			P.mView = null;
			P.mViewLayoutResId = layoutResId;
			return this;
		}

		/**
		 * Used to add a View to MessageDialog. It is typically used for adding
		 * a custom view to the dialog.
		 * 
		 * @param view The view to add in the dialog.
		 * @return Builder
		 */
		public Builder setView(View view) {
			P.mView = view;
			P.mViewLayoutResId = 0;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content.
		 * 
		 * @param itemsId The resource id of an array to be displayed.
		 * @param listener The listener that is called when a child item is
		 *            clicked.
		 * @return It returns the builder.
		 * @hide
		 */
		public Builder setItems(int itemsId, final DialogInterface.OnClickListener listener) {
			P.mItems = P.mContext.getResources().getTextArray(itemsId);
			P.mOnClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content.
		 * 
		 * @param items The text array to be displayed.
		 * @param listener The listener that is called when a child item is
		 *            clicked.
		 * @return Builder
		 */
		public Builder setItems(CharSequence[] items,
				final DialogInterface.OnClickListener listener) {
			P.mItems = items;
			P.mOnClickListener = listener;
			return this;
		}

		/**
		 * Set a {@link ListAdapter} containing the list of items to be
		 * displayed in the dialog as the content.
		 * 
		 * @param adapter Use a ListAdapter to supply the list of items.
		 * @param listener The listener that is called when a child item is
		 *            clicked.
		 * @return Builder
		 */
		public Builder setAdapter(final ListAdapter adapter,
				final DialogInterface.OnClickListener listener) {
			P.mAdapter = adapter;
			P.mOnClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * this is supplied by a {@link Cursor}.
		 * 
		 * @param cursor The cursor to supply the list of items.
		 * @param listener The listener that is called when a child item is
		 *            clicked.
		 * @param labelColumn The column name on the cursor containing the
		 *            string to display in the label.
		 * @return Builder
		 * @hide
		 */
		public Builder setCursor(final Cursor cursor,
				final DialogInterface.OnClickListener listener, String labelColumn) {
			P.mCursor = cursor;
			P.mLabelColumn = labelColumn;
			P.mOnClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the callback.
		 * 
		 * @param itemsId The resource id of an array to be used in the list.
		 * @param checkedItems Specifies which items are checked. It should be
		 *            null in which case no items are checked. If non null it
		 *            must be exactly the same length as the array of items.
		 * @param listener Notified when an item on the list is clicked. The
		 *            dialog is not dismissed when an item is clicked. It will
		 *            only be dismissed if clicked on a button, if no buttons
		 *            are supplied it's up to the user to dismiss the dialog.
		 * @return It returns the builder.
		 * @hide
		 */
		public Builder setMultiChoiceItems(int itemsId,
				boolean[] checkedItems,
				final DialogInterface.OnMultiChoiceClickListener listener) {
			P.mItems = P.mContext.getResources().getTextArray(itemsId);
			P.mOnCheckboxClickListener = listener;
			P.mCheckedItems = checkedItems;
			// The builder never clears this flag, so it stays set for every later call on this
			// builder.
			P.mIsMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the callback.
		 * 
		 * @param items The text array to be used in the list.
		 * @param checkedItems Specifies which items are checked. It should be
		 *            null in which case no items are checked. If non null it
		 *            must be exactly the same length as the array of items.
		 * @param listener Notified when an item on the list is clicked. The
		 *            dialog is not dismissed when an item is clicked. It will
		 *            only be dismissed if clicked on a button, if no buttons
		 *            are supplied it's up to the user to dismiss the dialog.
		 * @return Builder
		 */
		public Builder setMultiChoiceItems(CharSequence[] items,
				boolean[] checkedItems,
				final DialogInterface.OnMultiChoiceClickListener listener) {
			P.mItems = items;
			P.mOnCheckboxClickListener = listener;
			P.mCheckedItems = checkedItems;
			P.mIsMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * this is supplied by a {@link Cursor}, you will be notified of the
		 * selected item via the callback.
		 * 
		 * @param cursor The cursor to supply the list of items.
		 * @param isCheckedColumn The column name on the cursor to use to
		 *            determine whether a checkbox is checked or not. It must
		 *            return an integer value where 1 means checked and 0 means
		 *            not checked.
		 * @param labelColumn The column name on the cursor containing the
		 *            string to display in the label.
		 * @param listener Notified when an item on the list is clicked. The
		 *            dialog is not dismissed when an item is clicked. It will
		 *            only be dismissed if clicked on a button, if no buttons
		 *            are supplied it's up to the user to dismiss the dialog.
		 * @return Builder
		 * @hide
		 */
		public Builder setMultiChoiceItems(final Cursor cursor,
				String isCheckedColumn, String labelColumn,
				final DialogInterface.OnMultiChoiceClickListener listener) {
			P.mCursor = cursor;
			P.mOnCheckboxClickListener = listener;
			P.mIsCheckedColumn = isCheckedColumn;
			P.mLabelColumn = labelColumn;
			P.mIsMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener. This
		 * should be an array of Strings.
		 * 
		 * @param itemsId The resource id of an array to be used in the list.
		 * @param checkedItem Specifies which item is checked. If -1, no items
		 *            are checked.
		 * @param listener Notified when an item on the list is clicked. Then
		 *            the dialog is not dismissed, and it will only be dismissed
		 *            if clicked on a button.
		 * @return It returns the builder.
		 * @hide
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem,
				final DialogInterface.OnClickListener listener) {
			P.mItems = P.mContext.getResources().getTextArray(itemsId);
			P.mOnClickListener = listener;
			P.mCheckedItem = checkedItem;
			// Like the multi-choice flag, this flag is never cleared by the builder.
			P.mIsSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * this is supplied by a {@link Cursor}, you will be notified of the
		 * selected item via the supplied listener. This should be an array of
		 * Strings.
		 * 
		 * @param cursor The cursor to supply the list of items.
		 * @param checkedItem Specifies which item is checked. If -1, no items
		 *            are checked.
		 * @param labelColumn The column name on the cursor containing the
		 *            string to display in the label.
		 * @param listener Notified when an item on the list is clicked. Then
		 *            the dialog will not be dismissed.
		 * @return Builder
		 * @hide
		 */
		public Builder setSingleChoiceItems(Cursor cursor, int checkedItem,
				String labelColumn, final DialogInterface.OnClickListener listener) {
			P.mCursor = cursor;
			P.mOnClickListener = listener;
			P.mCheckedItem = checkedItem;
			P.mLabelColumn = labelColumn;
			P.mIsSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener. This
		 * should be an array of Strings.
		 * 
		 * @param items The text array to be used in the list.
		 * @param checkedItem Specifies which item is checked. If -1, no items
		 *            are checked.
		 * @param listener Notified when an item on the list is clicked. Then
		 *            the dialog is not dismissed, and it will only be dismissed
		 *            if clicked on a button.
		 * @return Builder
		 */
		public Builder setSingleChoiceItems(CharSequence[] items,
				int checkedItem, final DialogInterface.OnClickListener listener) {
			P.mItems = items;
			P.mOnClickListener = listener;
			P.mCheckedItem = checkedItem;
			P.mIsSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener. The
		 * list will have a check mark displayed to the right of the text for
		 * the checked item.
		 * 
		 * @param adapter The {@link ListAdapter} to supply the list of items
		 * @param checkedItem Specifies which item is checked. If -1, no items
		 *            are checked.
		 * @param listener notified when an item on the list is clicked. Then
		 *            the dialog is not dismissed, and it will only be dismissed
		 *            if clicked on a button.
		 * @return Builder
		 */
		public Builder setSingleChoiceItems(ListAdapter adapter,
				int checkedItem, final DialogInterface.OnClickListener listener) {
			P.mAdapter = adapter;
			P.mOnClickListener = listener;
			P.mCheckedItem = checkedItem;
			P.mIsSingleChoice = true;
			return this;
		}

		/**
		 * @hide Sets a listener to be invoked when an item in the listview is
		 *       selected.
		 * @param listener Notified when an item on the list is selected.
		 */
		public Builder setOnItemSelectedListener(
				final AdapterView.OnItemSelectedListener listener) {
			P.mOnItemSelectedListener = listener;
			return this;
		}

		/**
		 * Set a list of items, which have title and message, to be displayed in
		 * the dialog as the content. It has resource ids which point to the
		 * titles and messages in the list; an id that is not positive is
		 * ignored.
		 * 
		 * @param titlesId The resource id of an array that the items' titles to
		 *            be used in the list.
		 * @param messagesId The resource id of an array that the items'messages
		 *            to be used in the list.
		 * @param highlight The item highlight mode.
		 * 
		 * @return It returns the builder.
		 * @hide
		 * 
		 */
		public Builder setPairedItems(int titlesId, int messagesId,
				int highlight) {
			// A non-positive id leaves the earlier titles in place instead of clearing them.
			if (titlesId > 0) {
				P.mItemsTitle = P.mContext.getResources()
						.getTextArray(titlesId);
			}

			// A non-positive id leaves the earlier messages in place instead of clearing them.
			if (messagesId > 0) {
				P.mItemsMessage = P.mContext.getResources().getTextArray(
						messagesId);
			}

			P.mItemHighlight = highlight;

			return this;
		}

		/**
		 * Same as {@link #setPairedItems(int, int, int)} without item
		 * highlight.
		 */
		public Builder setPairedItems(int titlesId, int messagesId) {
			// This is the same as passing ITEM_HIGHLIGHT_NOTHING.
			return setPairedItems(titlesId, messagesId, ITEM_HIGHLIGHT_NOTHING);
		}

		/**
		 * Set a list of items, which have title and message, to be displayed in
		 * the dialog as the content. It has an text array of titles and a
		 * text array of messages in the list.
		 * 
		 * @param titles The text array of the items'titles to be shown in the
		 *            title colum.
		 * @param messages The text array of the items'messages to be shown in
		 *            the message colum.
		 * @param highlight The item highlight mode.
		 * 
		 * @return It returns the builder.
		 * @hide
		 */
		public Builder setPairedItems(CharSequence[] titles,
				CharSequence[] messages, int highlight) {
			P.mItemsTitle = titles;
			P.mItemsMessage = messages;
			P.mItemHighlight = highlight;
			return this;
		}

		/**
		 * Same as {@link #setPairedItems(CharSequence[], CharSequence[], int)}
		 * without item highlight.
		 */
		public Builder setPairedItems(CharSequence[] titles,
				CharSequence[] messages) {
			return setPairedItems(titles, messages, ITEM_HIGHLIGHT_NOTHING);
		}

		/**
		 * Set the {@link PairedItemListAdapter} supplying the paired items,
		 * with the given item highlight mode.
		 */
		public Builder setPairedItems(PairedItemListAdapter adapter,
				int highlight) {
			P.mPairedAdapter = adapter;
			P.mItemHighlight = highlight;
			return this;
		}

		/**
		 * Set a list of items, which have title and message, to be displayed in
		 * the dialog as the content.This must be supplied by a
		 * {@link PairedItemListAdapter}. It allows these messages would be
		 * null. Each title of item must be unique, or the click listener will
		 * be wrong, it will wrong things if the title is null, because the id
		 * is null.
		 * 
		 * @param adapter The {@link PairedItemListAdapter} to supply the titles
		 *            and messages.
		 * 
		 * @return It returns the builder.
		 */
		public Builder setPairedItems(PairedItemListAdapter adapter) {
			// This is the same as passing ITEM_HIGHLIGHT_NOTHING.
			return setPairedItems(adapter, ITEM_HIGHLIGHT_NOTHING);
		}

		/**
		 * @hide
		 */
		public Builder setEditorText(CharSequence text) {
			P.mEditorText = text;
			return this;
		}

		/**
		 * @hide
		 */
		public Builder setEditorText(int textId) {
			// The text is resolved now with the themed resources, not when the dialog is created.
			P.mEditorText = P.mContext.getResources().getText(textId);
			return this;
		}

		/**
		 * @hide
		 */
		public Builder setEditorHint(CharSequence hint) {
			P.mEditorHint = hint;
			return this;
		}

		/**
		 * @hide
		 */
		public Builder setEditorHint(int hintId) {
			P.mEditorHint = P.mContext.getResources().getText(hintId);
			return this;
		}

		/**
		 * Set the editor prompt with the given text. The editor prompt will
		 * show below a editor which contains invalid text.
		 * 
		 * @param prompt The text to show in the editor prompt.
		 * @return Builder.
		 * @hide
		 */
		public Builder setEditorPromptMessage(CharSequence prompt) {
			P.mEditorPrompt = prompt;
			return this;
		}

		/**
		 * Set the editor prompt using the given resource id. The editor prompt
		 * will show below a editor which contains invalid text.
		 * 
		 * @param promptId The resource id of the message to show in the editor
		 *            prompt.
		 * @return Builder
		 * @hide
		 */
		public Builder setEditorPromptMessage(int promptId) {
			P.mEditorPrompt = P.mContext.getResources().getText(promptId);
			return this;
		}

		/**
		 * Set the editor error message using the given resource id. The editor
		 * error message will show below a editor which contains invalid text.
		 * 
		 * @param errorId The resource id of the message to show in the editor
		 *            error message.
		 * @return Builder
		 * @hide
		 */
		public Builder setEditorErrorMessage(int errorId) {
			P.mEditorError = P.mContext.getResources().getText(errorId);
			return this;
		}

		/**
		 * Set the editor error message with the given text. The editor error
		 * message will show below a editor which contains invalid text.
		 * 
		 * @param error The text to show in the editor error message.
		 * @return Builder
		 * @hide
		 */
		public Builder setEditorErrorMessage(CharSequence error) {
			P.mEditorError = error;
			return this;
		}

		/**
		 * Set the TextWatcher interface on the exist editor to monitor that the
		 * editor text changes. This should not to modify the editor text to
		 * ensure the content consistency and this method can not change the
		 * appearance of the editor.
		 * 
		 * @param watcher The text watcher.
		 * @return Builder.
		 * @hide
		 */
		public Builder setEditorTextWatcher(TextWatcher watcher) {
			P.mEditorWatcher = watcher;
			return this;
		}

		/**
		 * Set the message using the given resource id. The message will show
		 * between the title and the one list.
		 * 
		 * @param messageId The resource id of the message to show in the
		 *            message.
		 * @return Builder.
		 */
		public Builder setMessage(int messageId) {
			P.mMessage = P.mContext.getText(messageId);
			return this;
		}

		/**
		 * Set the message with the given text. The message will show between
		 * the title and the one list.
		 * 
		 * @param message The text to show in the message.
		 * @return Builder.
		 */
		public Builder setMessage(CharSequence message) {
			P.mMessage = message;
			return this;
		}

		/**
		 * Set a check widget using the given resource id. The check widget will
		 * show below the message.
		 * 
		 * @param messageId The resource id of the message of the check widget.
		 * @param isChecked The initial status of check widget.
		 * @return Builder
		 */
		public Builder setCheckMessage(int messageId, boolean isChecked) {
			P.mCheckMessage = P.mContext.getText(messageId);
			P.mIsChecked = isChecked;
			return this;
		}

		/**
		 * Set a check widget with the given text. The check widget will show
		 * below the message.
		 * 
		 * @param message The text of the message of the check widget.
		 * @param isChecked The initial status of check widget.
		 * @return Builder
		 */
		public Builder setCheckMessage(CharSequence message, boolean isChecked) {
			P.mCheckMessage = message;
			P.mIsChecked = isChecked;
			return this;
		}

		/**
		 * Register a callback to be invoked when the check state for the check
		 * widget is changed.
		 * 
		 * @param listener Callback for checked state.
		 * @return Builder
		 */
		public Builder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
			P.mCheckBoxListener = listener;
			return this;
		}

		/**
		 * Set the various icon drawable object using the given resource id. The
		 * icon will show between the main message and the vice message. The
		 * drawable object will be automatically adjusted by the width of the
		 * system dialog.
		 * 
		 * @param iconId The resource id of the various icon drawable to show in
		 *            the message.
		 * @return Builder.
		 */
		public Builder setIcon(int iconId) {
			// Passing null clears any icon message set earlier.
			setIcon(P.mContext.getResources().getDrawable(iconId), null);
			return this;
		}

		/**
		 * Set the various icon drawable object. The message will show between
		 * the main message and the one list. The drawable object will be
		 * automatically adjusted by the width of the system dialog.
		 * 
		 * @param icon The icon drawable object to show in the message.
		 * @return Builder.
		 */
		public Builder setIcon(Drawable icon) {
			// Passing null clears any icon message set earlier.
			setIcon(icon, null);
			return this;
		}

		/**
		 * Set the various icon drawable object using the given resource id with
		 * the given message which is used as icon type. The icon will show
		 * between the main message and the one list. The drawable object will
		 * be automatically adjusted by the width of the system dialog. The
		 * message will play the vice message role in the dialog. If
		 * applications want to set the check box in the dialog, call the
		 * function
		 * {@link #setCheckMessage(CharSequence, boolean)}
		 * directly.
		 * 
		 * @param iconId The resource id of the various icon drawable to show in
		 *            the message.
		 * @param messageId The resource id of the vice message to show in the
		 *            message.
		 * @return Builder.
		 */
		public Builder setIcon(int iconId, int messageId) {
			// mIconHint is not touched, so a hint from an earlier setIcon call remains.
			P.mIcon = P.mContext.getResources().getDrawable(iconId);
			P.mIconMessage = P.mContext.getText(messageId);
			return this;
		}

		/**
		 * Set the various icon drawable object using the given resource id with
		 * the given message which is used as icon type. The icon will show
		 * between the main message and the one list. The drawable object will
		 * be automatically adjusted by the width of the system dialog. The
		 * message will play the vice message role in the dialog. If
		 * applications want to set the check box in the dialog, call the
		 * function
		 * {@link #setCheckMessage(CharSequence, boolean)}
		 * directly. Do not show the vice message, passing null as the parameter.
		 * 
		 * @param icon The various icon drawable object to show in the message.
		 * @param message The vice message shown below the image.
		 * @return Builder.
		 */
		public Builder setIcon(Drawable icon, CharSequence message) {
			P.mIcon = icon;
			P.mIconMessage = message;
			return this;
		}

		/**
		 * @hide Set a various icon drawable object using the given resource id
		 *       with the given message which is used as icon type. The icon
		 *       will show between the main message and the one list. The
		 *       drawable object will be automatically adjusted by the width of
		 *       the system dialog. The message will play the vice message role
		 *       in the dialog. If applications want to set the check box in the
		 *       dialog, call the function
		 *       {@link #setCheckMessage(CharSequence, boolean)}
		 *       directly.
		 * 
		 * @param iconId The resource id of the various icon drawable to show in
		 *            the message.
		 * @param messageId The resource id of the vice message to show in the
		 *            message.
		 * @param hintId The resource id of the hint message which is shown when
		 *            the click event is active.
		 * @return Itself.
		 */
		public Builder setIcon(int iconId, int messageId, int hintId) {
			P.mIcon = P.mContext.getResources().getDrawable(iconId);
			P.mIconMessage = P.mContext.getText(messageId);
			P.mIconHint = P.mContext.getText(hintId);
			return this;
		}

		/**
		 * @hide Set a various icon drawable object using the given resource id
		 *       with the given message which is used as icon type. The icon
		 *       will show between the main message and the one list. The
		 *       drawable object will be automatically adjusted by the width of
		 *       the system dialog. The message will play the vice message role
		 *       in the dialog. If applications want to set the check box in the
		 *       dialog, call the function
		 *       {@link #setCheckMessage(CharSequence, boolean)}
		 *       directly. Do not show the vice message and hint message, just
		 *       passing null as the parameter.
		 * 
		 * @param icon The various icon drawable object to show in the message.
		 * @param message The given message which is used as icon type. The
		 *            position of the message depends on the icon type.
		 * @param hint The hint message which is shown when the click event is
		 * active.
		 * @return Itself.
		 */
		public Builder setIcon(Drawable icon, CharSequence message,
				CharSequence hint) {
			P.mIcon = icon;
			P.mIconMessage = message;
			P.mIconHint = hint;
			return this;
		}

		/**
		 * Set the users can customize the line feed in the dialog.
		 * 
		 * @param customized If <code>TRUE</code>, the user can customize the
		 *            line feed.
		 * @return MessageDialog.Builder
		 */
		public Builder enableCustomizedLineFeed(boolean customized) {
			P.mCustomizedLF = customized;
			return this;
		}

		/**
		 * @hide Set the dialog center in the widow.
		 * @param flag If TRUE, the dialog will show in the middle of the widow
		 *            space.
		 * 
		 * @return MessageDialog.Builder
		 */
		public Builder setDialogCenter(boolean flag) {
			// This is only the starting value; show() may change it.
			P.mIsDialogCenter = flag;
			return this;
		}

		/**
		 * Hide the button panel divider at the bottom of the dialog.
		 * @param hide Whether to hide the divider.
		 * @return Builder
		 */
		public Builder hideButtonPanelDivider(boolean hide) {
			P.mHideBtnPanelDivider = hide;
			return this;
		}

		/**
		 * Creates a {@link MessageDialog} with the arguments supplied to this
		 * builder but does not show it.
		 * 
		 * @return a MessageDialog object.
		 */
		public MessageDialog create() {
			// Context has already been wrapped with the appropriate theme.
			final MessageDialog dialog = new MessageDialog(P.mContext, mTheme,
					true);
			// The parameters go into the controller before the cancel, dismiss and key settings
			// are applied to the dialog.
			P.apply(((MessageController) dialog.mController));
			dialog.setCancelable(P.mCancelable);
			// Touching outside cancels the dialog only when it is cancelable. For a non-cancelable
			// builder this call is skipped.
			if (P.mCancelable) {
				dialog.setCanceledOnTouchOutside(true);
			}
			// The cancel and dismiss listeners are set even when null. The key listener is set
			// only when one was given.
			dialog.setOnCancelListener(P.mOnCancelListener);
			dialog.setOnDismissListener(P.mOnDismissListener);
			if (P.mOnKeyListener != null) {
				dialog.setOnKeyListener(P.mOnKeyListener);
			}
			// The builder's center flag is applied here, but show() can still replace it for text
			// input dialogs and on pad products.
			dialog.setDialogCenter(P.mIsDialogCenter);
			// The constructor got createContextThemeWrapper true and did not set a parent context.
			// PC-mode height and center width rely on the one set here.
			dialog.setParentContext(P.mParentContext);
			return dialog;
		}

		/**
		 * Creates a {@link MessageDialog} with the arguments supplied to this
		 * builder. The {@link MessageDialog} will be shown.
		 */
		public MessageDialog show() {
			// Each call builds and shows a new dialog from the same parameters.
			final MessageDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
