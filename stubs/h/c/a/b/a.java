package h.c.a.b;

import android.view.View;

/**
 * Stand-in for the dialog library's pop-in animation: the content fades in while growing from
 * 80% to full size.
 */
public class a extends h.c.a.a {

    @Override
    public void a(View view) {
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start();
    }
}
