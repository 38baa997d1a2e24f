package h.c.a;

import android.view.View;

/**
 * Stand-in for a dialog library's show animation (not served by any registry): b(ms) sets its
 * length, and a(view) plays it on the dialog's content.
 */
public abstract class a {

    protected long duration = 500;

    public a b(long duration) {
        this.duration = duration;
        return this;
    }

    public abstract void a(View view);
}
