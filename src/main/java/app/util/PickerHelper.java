/*
 * Builds a new path under external storage's cache/image folder, named by the current time in
 * milliseconds followed by the suffix.
 */
package app.util;

import android.os.Environment;

import java.io.File;

/**
 * Readies the folder that a picked image is kept in before the picker opens.
 */
public class PickerHelper {

    /**
     * Makes the image cache folder and returns a new file name in it with the given suffix.
     */
    public static String prepare(String suffix) {
        File dir = new File(Environment.getExternalStorageDirectory(), "cache/image");
        dir.mkdirs();
        // Suffix ".jpg" at time 1000 gives cache/image/1000.jpg, and two calls in the same
        // millisecond get the same name.
        return new File(dir, System.currentTimeMillis() + suffix).getAbsolutePath();
    }
}
