/*
 * Shows a message with a confirm button and an optional cancel button from the dialog_my layout,
 * built by the e() override and wired by h(). e() reads the stored texts and flags to fill the
 * views and to show or hide cancel together with its divider. h() binds the clicks, which dismiss
 * and then call the matching listener. The three constructors differ in which texts, listeners and
 * cancel visibility they set.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.util.DialogUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

public class SheetMessageDialog extends h.c.b.b.a.a {

    public Context context;
    public View divider;

    public String content;
    public String confirmText;
    public String cancelText;
    /**
     * Set by every constructor: false for the confirm-only one, the caller's value for the full
     * one, true for the one taking both listeners.
     */
    public boolean showCancel = true;

    public SheetConfirmListener confirmListener;
    public SheetCancelListener cancelListener;

    public TextView contentView;
    public TextView confirmView;
    public TextView cancelView;

    public SheetMessageDialog(Context context, String content, SheetConfirmListener listener) {
        super(context);
        this.context = context;
        this.confirmListener = listener;
        this.content = content;
        // In this confirm-only form confirmText stays null, so the button keeps its layout text.
        this.showCancel = false;
    }

    public SheetMessageDialog(Context context, String content,
                              String confirmText, boolean showCancel, String cancelText,
                              SheetConfirmListener confirmListener, SheetCancelListener cancelListener) {
        super(context);
        this.context = context;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.showCancel = showCancel;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    public SheetMessageDialog(Context context, String content, SheetConfirmListener confirmListener, SheetCancelListener cancelListener) {
        super(context);
        this.context = context;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.content = content;
        this.showCancel = true;
    }

    /**
     * Dismisses before calling cancelListener; a null listener makes the tap only close the sheet.
     */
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
    public View e() {

        // Casts context to Activity, so a non-Activity context throws ClassCastException here;
        // tablets get 0.41 and other screens 0.7.
        if (ScreenUtils.isTablet((Activity) context)) {  //平板
            k(0.41f);
        } else {
            k(0.7f);
        }
        h.c.a.a anim = new h.c.a.b.a();
        anim.b(250);
        i(anim);
        View view = View.inflate(context, R.layout.dialog_my, null);
        contentView = view.findViewById(R.id.tv_content);
        confirmView = view.findViewById(R.id.tv_confirm);
        cancelView = view.findViewById(R.id.tv_cancel);
        divider = view.findViewById(R.id.v_divider);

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
        // Cancel and divider follow the same flag, so the divider never shows beside a hidden
        // cancel button.
        if (showCancel) {
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }
        if (showCancel) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        DialogUtils.initDialog(this);
        return view;
    }

    @Override
    public void h() {
        // Dereferences the views assigned in e(), so e() must have run before this.
        cancelView.setOnClickListener(v -> onCancelClick(v));
        confirmView.setOnClickListener(v -> onConfirmClick(v));
    }

    public interface SheetConfirmListener {
        void onConfirm();
    }

    public interface SheetCancelListener {
        void onCancel();
    }

}
