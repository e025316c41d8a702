// Stands in for the phone maker's framework text preference driven by keys; here the framework EditTextPreference.
package zui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class InLineEditTextPreference extends android.preference.EditTextPreference {

    public InLineEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A confirm key on the selected row opens the editor, as a tap does. */
    public void onKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SPACE)) {
            onClick();
        }
    }
}
