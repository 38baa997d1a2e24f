/*
 * Watches the system auto-rotate setting and passes each change to a listener. registerObserver
 * starts watching the accelerometer-rotation setting URI and unregisterObserver stops it, so the
 * owner should pair the two calls. onChange is delivered through the Handler given to the
 * constructor.
 */
package app.rotation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class RotationObserver extends ContentObserver {

    public OnRotationChangeListener listener;
    public ContentResolver resolver;

    public RotationObserver(Handler handler, Context context, OnRotationChangeListener listener) {
        super(handler);
        this.listener = listener;
        this.resolver = context.getContentResolver();
    }

    public void registerObserver() {
        // Passing false means changes to descendant URIs are not reported.
        resolver.registerContentObserver(Settings.System.getUriFor(
                Settings.System.ACCELEROMETER_ROTATION), false, this);
    }

    public void unregisterObserver() {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // With a null listener, changes are ignored.
        if (listener != null) {
            listener.onRotationChanged(selfChange);
        }
    }

    public interface OnRotationChangeListener {
        void onRotationChanged(boolean selfChange);
    }
}
