package h.c.b.b.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in for a dialog library's base dialog (not served by any registry). The subclass's e()
 * builds the content view and h() attaches its listeners once that view exists; k(share) sets the
 * window's width as a share of the screen's; i(anim) sets the animation played on show.
 */
public abstract class a extends Dialog {

    private float widthScale = 1f;
    private h.c.a.a showAnim;
    private View contentView;

    public a(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public abstract View e();

    public abstract void h();

    public void k(float widthScale) {
        this.widthScale = widthScale;
    }

    public void i(h.c.a.a anim) {
        this.showAnim = anim;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = e();
        setContentView(contentView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        h();
    }

    @Override
    public void show() {
        super.show();
        if (showAnim != null) {
            showAnim.a(contentView);
        }
    }
}
