/*
 * Shows a full-width delete confirmation pinned to the bottom of the window, using the
 * dialog_delete layout. onCreate applies the window size and gravity, turns off back-key and
 * outside-touch dismissal, and wires tv_cancel and tv_confirm to one DeleteListener. Each click
 * calls the listener first and dismisses afterwards, so the listener runs while the dialog is
 * still showing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.huimee.jytx.R;

public class DeleteDialog extends Dialog {

    /**
     * Optional and set through setOnClickListener; while it is null, both buttons only dismiss.
     */
    public DeleteListener listener;
    public TextView cancelView;
    public TextView confirmView;

    public void setOnClickListener(DeleteListener listener) {
        this.listener = listener;
    }

    public DeleteDialog(Context context) {
        // Uses base_dialog_style when the caller gives no theme.
        this(context, R.style.base_dialog_style);
    }

    public DeleteDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);

        cancelView = findViewById(R.id.tv_cancel);
        confirmView = findViewById(R.id.tv_confirm);

        // With both set to false, the two buttons are the only way to close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
    }

    //设置按钮监听的接口
    public interface DeleteListener {
        void onCancel();

        void onConfirm();
    }


}
