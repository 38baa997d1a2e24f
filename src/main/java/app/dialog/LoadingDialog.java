/*
 * Shows a progress view with a caller-supplied message. Its e() override inflates dialog_progress,
 * writes the message into tv_tips and runs DialogUtils.initDialog before returning the view; h()
 * is empty, so the view gets no click handlers.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.util.DialogUtils;

public class LoadingDialog extends h.c.b.b.a.a {

    public Context context;
    public String message;

    public TextView messageView;

    public LoadingDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public View e() {

        k(0.7f);
        h.c.a.a anim = new h.c.a.b.a();
        anim.b(250);
        i(anim);
        View view = View.inflate(context, R.layout.dialog_progress, null);
        messageView = view.findViewById(R.id.tv_tips);
        messageView.setText(message);
        DialogUtils.initDialog(this);
        return view;
    }

    @Override
    public void h() {

    }
}
