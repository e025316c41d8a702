// Stands in for the phone maker's framework: device probes (answered as a plain phone) and look-ups of Android's internal resources.
package zui.util;

import android.content.res.Resources;

public class CommonUtils {

    /** A plain phone is never in desktop (PC) mode. */
    public static boolean isPCMode() {
        return false;
    }

    /** A plain phone runs no version of the maker's system, so it is newer than none. */
    public static boolean isNewerThanVersion(String version) {
        return false;
    }

    /** A plain phone is not a tablet product. */
    public static boolean isPadProduct() {
        return false;
    }

    /** The id of Android's own view id {@code name}, or 0. */
    public static int getAndroidInternalResId(String name) {
        return internalId(name, "id");
    }

    /** Android's own string {@code name}; the name itself when Android has no such string. */
    public static String getAndroidInternalResString(String name) {
        return getAndroidInternalResString(name, name);
    }

    public static String getAndroidInternalResString(String name, String defaultValue) {
        int id = internalId(name, "string");
        return id == 0 ? defaultValue : Resources.getSystem().getString(id);
    }

    /** Android's own dimension {@code name} in whole pixels, or {@code defaultValue}. */
    public static int getAndroidInternalResDimision(String name, int defaultValue) {
        int id = internalId(name, "dimen");
        return id == 0 ? defaultValue : Resources.getSystem().getDimensionPixelSize(id);
    }

    private static int internalId(String name, String type) {
        return Resources.getSystem().getIdentifier(name, type, "android");
    }
}
