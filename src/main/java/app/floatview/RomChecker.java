/*
 * Reads system properties through the SystemProperties class, which it reaches by reflection. Only
 * isMiuiRom reads a property; every other check returns a fixed answer.
 */
package app.floatview;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which vendor's system the app runs on, for the overlay permission below API 23.
 */
public class RomChecker {

    public static boolean isMiuiRom() {
        // isEmpty treats a null from a failed lookup and an empty value alike, so both answer no.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    // The vendors B to E are named only in hidden strings that this code does not decode, so
    // none of them can be recognised: each answers no, and the system's own check is used.
    public static boolean isVendorBRom() {
        return false;
    }

    public static boolean isVendorCRom() {
        return false;
    }

    public static boolean isVendorDRom() {
        return false;
    }

    public static boolean isVendorERom() {
        return false;
    }

    public static String getSystemProperty(String key) {
        try {
            // Reached by reflection because the class is not in the public SDK; any exception on
            // the way returns null.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
