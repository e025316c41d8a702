// Stands in for the phone maker's framework dialog base: a themed Dialog whose controller installs its content.
package zui.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.syteza.internal.app.DialogController;

public class BaseDialog extends Dialog {
    /** Set by the subclass right after this constructor; it builds the window's content in onCreate. */
    protected DialogController mController;
    protected WindowManager mWindowManager;
    protected Window mWindow;
    private Context mParentContext;

    /**
     * The dialog's context wraps {@code context} in the theme that {@link #resolveDialogTheme}
     * picks. The framework Dialog always wraps, so a caller's context that is already themed
     * ({@code createContextThemeWrapper} false) gets the same theme once more, which changes
     * nothing.
     */
    public BaseDialog(Context context, int themeResId, int defThemeAttr, int defThemeStyle,
            boolean createContextThemeWrapper) {
        super(context, resolveDialogTheme(context, themeResId, defThemeAttr, defThemeStyle));
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindow = getWindow();
    }

    /** The given theme; else the one the context's theme names under {@code defThemeAttr}; else {@code defThemeStyle}. */
    static int resolveDialogTheme(Context context, int themeResId, int defThemeAttr, int defThemeStyle) {
        if (themeResId != 0) {
            return themeResId;
        }
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(defThemeAttr, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return defThemeStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController.installContent();
    }

    boolean isInLandscape(int rotation) {
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    public ListView getListView() {
        return mController.getListView();
    }

    public Context getParentContext() {
        return mParentContext;
    }

    public void setParentContext(Context context) {
        mParentContext = context;
    }

    /** Lets back and outside touches cancel the dialog while the display is in landscape. */
    public void setCancelableOnOrientation(boolean flag) {
        if (isInLandscape(mWindowManager.getDefaultDisplay().getRotation())) {
            setCancelable(flag);
        }
    }
}
