/*
 * Shows the full-screen privacy consent dialog in the LeveledDialog queue. onCreate builds a
 * paragraph with two tappable orange links, each opening a WebPageDialog with the matching
 * agreement. It wires agree and refuse to dismiss and then call the PrivacyListener. A fast tap
 * sequence on the title turns on reporting. show() follows the base show with
 * DialogUtils.initDialog.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.config.AppConstants;
import app.util.DialogUtils;
import app.util.Logger;
import app.util.ToastUtils;

public class PrivacyDialog extends LeveledDialog {

    public TextView titleView;
    public TextView privacyView;
    public TextView agreeView;
    public TextView refuseView;

    public Context context;
    /**
     * Assigned by the three-argument constructor or setOnDialogClickListener; the agree and refuse
     * handlers call it without a null check, so it must be set before those buttons are tapped.
     */
    public PrivacyListener listener;

    public void setOnDialogClickListener(PrivacyListener listener) {
        this.listener = listener;
    }

    public PrivacyDialog(Context context, int level, PrivacyListener listener) {
        // Resolves to the (Context, int level) constructor, which passes the same style id on as
        // the theme; the level it briefly stores is replaced by the assignment below.
        this(context, R.style.Base_Theme_AppCompat_Dialog);
        this.context = context;
        this.level = level;
        this.listener = listener;
    }

    public PrivacyDialog(Context context, int level) {
        this(context, level, R.style.Base_Theme_AppCompat_Dialog);
    }

    public PrivacyDialog(Context context, int level, int theme) {
        super(context, theme);
        this.context = context;
        this.level = level;
    }

    /**
     * 组装隐私协议文字
     * 用户注册服务协议和用户隐私协议
     */
    public final SpannableStringBuilder buildPrivacyText() {
        // Builds the text as intro sentence, user agreement link, joining word, privacy policy
        // link and closing sentence; only the two link pieces carry spans.
        SpannableStringBuilder builder = new SpannableStringBuilder()
                .append("请您使用游戏前，务必仔细阅读、理解");

        builder.append(buildUserAgreementLink())
                .append("和")
                .append(buildPrivacyPolicyLink())
                .append("，当您点击同意，代表您已理解并同意签署协议，如您点击拒绝，则无法进行游戏");

        return builder;
    }

    /**
     * 构造用户协议连接
     */
    public final SpannableString buildUserAgreementLink() {
        String text = "《用户注册服务协议》";

        SpannableString clickString = new SpannableString(text);

        ClickableSpan clickUserAgreementListener = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUserAgreement();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colors the link with color_FF8A00 from the dialog's context resources each time
                // the span is drawn.
                ds.setColor(getContext().getResources().getColor(R.color.color_FF8A00));
                ds.setUnderlineText(false);    //去掉下划线
            }
        };

        //给部分字符串添加点击事件
        clickString.setSpan(clickUserAgreementListener, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return clickString;
    }

    /**
     * 构造隐私协议连接
     */
    public final SpannableString buildPrivacyPolicyLink() {
        String text = "《用户隐私协议》";

        SpannableString clickString = new SpannableString(text);

        ClickableSpan clickPrivacyListener = new ClickableSpan() {
            public void onClick(View widget) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(R.color.color_FF8A00));
                ds.setUnderlineText(false);    //去掉下划线
            }
        };

        //给部分字符串添加点击事件
        clickString.setSpan(clickPrivacyListener, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return clickString;
    }

    /**
     * 自定义弹窗显示用户协议
     */
    public void openUserAgreement() {
        String userAgreementUrl = "http://docs.example/reg.html";
        // The web dialog is not a LeveledDialog, so it opens on top regardless of the level queue
        // and leaves this dialog showing underneath.
        WebPageDialog dialog = new WebPageDialog(context, "用户注册服务协议", userAgreementUrl);
        dialog.show();
    }

    /**
     * 自定义弹窗显示隐私协议
     */
    public void openPrivacyPolicy() {
        String privacyPolicyUrl = "https://docs.example/privacy_agreement.html";
        WebPageDialog dialog = new WebPageDialog(context, "用户隐私协议", privacyPolicyUrl);
        dialog.show();
    }

    /**
     * Timestamps of the last six title taps, oldest first; null until the first tap and again
     * after each trigger.
     */
    public long[] tapTimes = null;

    // 1.5秒内连续点击标题6次开启日志
    public final void checkDebugTaps() {
        if (tapTimes == null) {
            tapTimes = new long[6];
        }
        // Shifts every entry one slot left, dropping the oldest, then stores the new tap in the
        // last slot.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
        tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
        // Example: taps at 1000, 1200, 1400, 1600, 1800 and 2000 ms leave tapTimes[0] at 1000, and
        // 2000 - 1000 = 1000 <= 1500 triggers; the reset means the next trigger needs six fresh
        // taps.
        if (SystemClock.uptimeMillis() - tapTimes[0] <= 1500) {
            tapTimes = null;
            AppConstants.reporting = true;
            ToastUtils.show(context, "开启日志");
            Logger.log("开启日志");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy2);
        Window dialogWindow = getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

        // Both dimensions fill the screen and the window background is transparent, so only what
        // the dialog_privacy2 layout draws is visible.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度充满屏幕
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);   //显示位置

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        titleView = findViewById(R.id.title_tv);
        privacyView = findViewById(R.id.privacy_tv);
        agreeView = findViewById(R.id.agree_tv);
        refuseView = findViewById(R.id.refuse_tv);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDebugTaps();
            }
        });

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the level queue show the next waiting dialog before the
                // listener runs.
                dismiss();
                listener.onAgree();
            }
        });
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRefuse();
            }
        });

        privacyView.setText(buildPrivacyText());
        // ClickableSpan taps only work with LinkMovementMethod. A transparent highlight hides the
        // pressed highlight.
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());//响应点击事件的话必须设置
        privacyView.setHighlightColor(Color.TRANSPARENT);  //设置高亮为透明
    }

    @Override
    public void show() {
        super.show();
        DialogUtils.initDialog(this);
    }

    //设置按钮监听的接口
    public interface PrivacyListener {
        void onAgree();

        void onRefuse();
    }
}
