/*
 * Shows a centered, wrap-content message dialog from the dialog_my layout, with confirm and cancel
 * reported through one MessageListener. onCreate sets the window parameters, turns off back-key
 * and outside-touch dismissal, and binds the views. It then picks a layout by comparing display
 * width with height and fills in the message. Each click calls the listener before dismissing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.huimee.jytx.R;

public class MessageDialog extends Dialog {

    public Context context;
    /**
     * Written to tv_content only when non-empty; null or "" keeps the layout's own text.
     */
    public String message;

    public TextView contentView;
    public TextView confirmView;
    public TextView cancelView;

    public MessageListener listener;

    public MessageDialog(Context context, String message, MessageListener listener) {
        super(context);
        this.context = context;
        this.message = message;
        this.listener = listener;
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * Must run after setContentView, since findViewById only finds views in the content already
     * set.
     */
    public final void initViews() {
        contentView = findViewById(R.id.tv_content);
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
        confirmView.setOnClickListener(v -> onConfirmClick(v));
        cancelView.setOnClickListener(v -> onCancelClick(v));
    }

    @Override
    public void dismiss() {
        // Only forwards to Dialog.dismiss; the click handlers reach it after notifying the
        // listener.
        super.dismiss();
    }

    /**
     * Type 1 is portrait and any other value landscape; both branches set the same wrap-content
     * size and center gravity.
     */
    public void applyLayout(int type) {
        if (type == 1) {  // 竖屏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // 横屏
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Views are bound here because the message step below writes to contentView.
        initViews();

        // A display 2340 px wide and 1080 px high counts as landscape and calls applyLayout(2);
        // equal sides count as portrait.
        if (width > context.getResources().getDisplayMetrics().heightPixels) {   // 横屏
            applyLayout(2);
        } else {
            applyLayout(1);
        }

        if (!TextUtils.isEmpty(message)) {
            contentView.setText(message);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public interface MessageListener {
        void onConfirm();

        void onCancel();
    }
}
