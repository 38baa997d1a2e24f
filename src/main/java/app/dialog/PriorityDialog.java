/*
 * Shows a confirm/cancel prompt from the dialog_my layout that takes part in LeveledDialog's level
 * queue, so it stays hidden while a higher level is registered. Custom content and button texts
 * replace the layout text only when non-empty. Clicks dismiss first and then call the
 * PriorityListener; because dismiss may show the next waiting dialog, the listener runs after
 * that.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.util.DialogUtils;
import app.util.StringUtils;

/**
 * 优先弹窗
 */
public class PriorityDialog extends LeveledDialog {

    public String content;
    public String confirmText;
    public String cancelText;

    public PriorityListener listener;

    public TextView contentView;
    public TextView confirmView;
    public TextView cancelView;


    public PriorityDialog(Context context, int level, String content, String confirmText, String cancelText, PriorityListener listener) {
        super(context);
        // Must be set before show(), which reads level to decide visibility and to register in the
        // shared map.
        this.level = level;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    private void onCancelClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onConfirmClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my);

        contentView = findViewById(R.id.tv_content);
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);

        //设置文字
        if (!StringUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!StringUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!StringUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        cancelView.setOnClickListener(v -> onCancelClick(v));
        confirmView.setOnClickListener(v -> onConfirmClick(v));
    }

    @Override
    public void show() {
        super.show();
        // Runs even when LeveledDialog.show held the dialog back, because that method returns
        // normally in both cases.
        DialogUtils.initDialog(this);
    }

    public interface PriorityListener {
        void onConfirm();

        void onCancel();
    }
}
