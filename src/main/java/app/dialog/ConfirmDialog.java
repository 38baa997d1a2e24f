/*
 * Shows a confirm/cancel dialog built from the dialog_my layout, sized to 70% of the display width
 * and closable only through its two buttons. onCreate finds tv_confirm and tv_cancel and routes
 * their clicks to handlers that dismiss first and only then call the matching listener, so each
 * listener runs after the dialog is gone. show() runs DialogUtils.initDialog after the base show.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.DialogUtils;

import com.huimee.jytx.R;

/**
 * 确认弹窗
 */
public class ConfirmDialog extends AlertDialog {

    public TextView confirmView;
    public TextView cancelView;

    public Context context;
    public ConfirmListener confirmListener;
    /**
     * Neither the constructor nor any method here sets this; callers assign the public field, and
     * while it stays null a cancel tap only dismisses.
     */
    public CancelListener cancelListener;


    public ConfirmDialog(Context context, ConfirmListener confirmListener) {
        super(context, R.style.base_dialog_style);
        this.context = context;
        this.confirmListener = confirmListener;
    }

    private void onCancelClick(View v) {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    private void onConfirmClick(View v) {
        dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For a display 1080 px wide this gives (int)(1080 * 0.7) = 756 px.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
        confirmView.setOnClickListener(v -> onConfirmClick(v));
        cancelView.setOnClickListener(v -> onCancelClick(v));
    }

    @Override
    public void show() {
        super.show();
        DialogUtils.initDialog(this);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }
}
