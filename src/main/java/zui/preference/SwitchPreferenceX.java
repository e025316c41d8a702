/*
 * A switch preference whose row click only logs, while the switch itself is clickable and toggling
 * it stores the state and notifies an optional client listener. onCreateView finds the switch by
 * the platform's internal id and seeds mSwitchChecked from the stored state, and onBindView
 * registers this object as the switch's listener. onKey lets D-pad keys draw focus onto the switch
 * and then toggle it or fire the click listener. mSwitch, mSwitchChecked and mSwitchFocused are
 * shared by these paths, so key input does nothing to the switch until a view has been created and
 * bound.
 */
package zui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.PreferenceBase;

/**
 * This extends {@link android.preference.SwitchPreference}. The switch
 * persists its own state when toggled, and the row can be driven by
 * key events through {@link #onKey(KeyEvent)}.
 */
public class SwitchPreferenceX extends android.preference.SwitchPreference
        implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = SwitchPreferenceX.class.getSimpleName();

    private PreferenceBase mBase = new PreferenceBase(
            new PreferenceBase.PreferenceCallback() {

                @Override
                public void refreshSelf() {
                    notifyChanged();
                }
            });

    /**
     * Set through setSwitchListener and null until then.
     */
    private CompoundButton.OnCheckedChangeListener mClientListener;
    /**
     * Last state taken from the switch, compared in onCheckedChanged so a repeated callback with
     * the same value does not call setChecked again.
     */
    private boolean mSwitchChecked;
    private View mRootView;
    private Switch mSwitch;
    private Drawable mSwitchBg;
    /**
     * True while key focus sits on the switch, and decides whether confirm keys toggle it or fire
     * the click listener.
     */
    private boolean mSwitchFocused;

    public SwitchPreferenceX(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SwitchPreferenceX(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener switchListener) {
        mClientListener = switchListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only real changes are persisted, through the inherited checked state so a rebind shows
        // them, but the client listener hears every callback. onKey toggles from mSwitchChecked.
        final boolean changed = mSwitchChecked != isChecked;
        if (changed) {
            mSwitchChecked = isChecked;
            setChecked(isChecked);
        }
        if (mClientListener != null) {
            mClientListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    @Override
    protected void onClick() {
        // Replaces the superclass click handling with a log line, so the state changes only
        // through the switch widget or onKey.
        Log.d(TAG, "onClick is called")  ;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mRootView = super.onCreateView(parent);
        // Resolved by name through the internal switch_widget id; the cast assumes that any view
        // found there is a Switch.
        mSwitch = (Switch)mRootView.findViewById(
                CommonUtils.getAndroidInternalResId("switch_widget"));
        if (mSwitch != null) {
            mSwitch.setClickable(true);
            // Seeds mSwitchChecked from the stored state, so onCheckedChanged and onKey start in
            // step with it.
            mSwitchChecked = isChecked();
            mSwitch.setChecked(mSwitchChecked);
        }
        // mBase receives the created row before its paddings are adjusted.
        mBase.onCreateView(mRootView);
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View bindSwitchView = view.findViewById(
                CommonUtils.getAndroidInternalResId("switch_widget"));
        // instanceof is false for null too, so a row without a switch leaves the earlier mSwitch
        // in place.
        if (bindSwitchView instanceof Switch) {
            mSwitch = (Switch)bindSwitchView;
            // Registering on every bind makes whichever switch is bound report its changes to this
            // object.
            mSwitch.setOnCheckedChangeListener(this);
        }
        mBase.onBindView(view);
    }

    /**
     * Handles a key event for this row: right moves focus to the switch,
     * left/up/down move it away, and confirm keys toggle the switch or
     * click the preference.
     */
    public void onKey(KeyEvent event) {

        final int action = event.getAction();
        // Release events are ignored, so a press acts on its down event; held-key repeats, also
        // sent as ACTION_DOWN, act again.
        if (action == KeyEvent.ACTION_UP) {
            return;
        }

        final int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setSwitchFocus(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setSwitchFocus(true);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                // Example: after DPAD_RIGHT, a CENTER press with mSwitchChecked false calls
                // setChecked(true) on the switch, whose listener callback then stores true through
                // onCheckedChanged.
                if (mSwitchFocused) {
                    if (mSwitch != null) {
                        mSwitch.setChecked(!mSwitchChecked);
                    }
                } else {
                    // Without switch focus a confirm key fires only the registered click listener
                    // and never onClick.
                    if (getOnPreferenceClickListener() != null) {
                        getOnPreferenceClickListener().onPreferenceClick(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setActivated(boolean activated) {
        mBase.setActivated(mRootView, activated);
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mBase.setPreferencePadding(paddingStart, paddingEnd);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defRes) {
        mBase.init(context, attrs, defStyle, defRes);
        /* Background that marks the switch when it has key focus */
        mSwitchBg = context.getDrawable(R.drawable.button_focus_not_press_background_zui);
    }

    private void setSwitchFocus(boolean focused) {
        if (mSwitch != null) {
            if (focused) {
                // Focused uses window focused, focused, enabled and accelerated; unfocused keeps
                // only window focused, so the drawable picks its item for that state.
                mSwitchBg.setState(new int[] {
                        android.R.attr.state_window_focused,
                        android.R.attr.state_focused,
                        android.R.attr.state_enabled,
                        android.R.attr.state_accelerated,
                });
            } else {
                mSwitchBg.setState(new int[]{ android.R.attr.state_window_focused, });
            }

            // getCurrent returns the item chosen for the state just set, so the switch gets that
            // single item rather than the whole drawable; invalidate makes it redraw.
            mSwitch.setBackground(mSwitchBg.getCurrent());
            mSwitch.invalidate();
            // The flag changes only when a switch exists, so with no switch confirm keys keep
            // firing the click listener.
            mSwitchFocused = focused;
        }
    }
}
