// Stands in for the phone maker's framework wrapper of android.content.res.Resources.
package zui.util;

public class Resources {
    private android.content.res.Resources mRealObject;

    public void setRealObject(Object resources) {
        mRealObject = (android.content.res.Resources) resources;
    }

    /** A float-typed resource, such as {@code <item type="dimen" format="float">}. */
    public float getFloat(int id) {
        return mRealObject.getFloat(id);
    }
}
