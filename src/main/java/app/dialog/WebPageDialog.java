/*
 * Shows a web page inside a bottom-anchored dialog that spans the full width and 90% of the
 * display height, with a title bar and a close icon. The title and address passed to the
 * constructor are read in onCreate, which sets up the window, fills the title and loads the page
 * into the WebView.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.util.DialogUtils;

/**
 * AlertDialog方式显示WebView
 * <p>
 * 业务说明：将WebView加载的网页显示在AlertDialog中
 */
public class WebPageDialog extends AlertDialog {
    public WebView webView;
    public TextView titleView;

    public Context context;
    public String title;
    public String url;

    public ImageView closeView;

    public WebPageDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * 创建方法，传入标题和网页链接
     *
     * @param title 标题
     * @param url   网页链接
     */
    public WebPageDialog(Context context, String title, String url) {
        // Delegates to the theme constructor with Theme_AppCompat_Light_Dialog_Alert; that
        // constructor already stores context, so the repeat here changes nothing.
        this(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Runs inside onCreate, unlike ConfirmDialog, which calls it after show().
        DialogUtils.initDialog(this);

        Window dialogWindow = getWindow();
        // A transparent window. Together with the zeroed decor padding, the layout reaches the
        // window edges.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度充满屏幕
        // For a display 2000 px high this gives (int)(2000 * 0.9) = 1800 px.
        lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.9);

        dialogWindow.getDecorView().setPadding(0, 0, 0, 0); //消除内边距
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);   //显示位置

        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.title_tv);
        // A null or empty title falls back to the default heading.
        titleView.setText(TextUtils.isEmpty(title) ? "隐私协议" : title);

        closeView = findViewById(R.id.close_iv);
        //关闭按钮监听
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The theme-only constructor leaves title and url null, so such a dialog shows the default
        // heading and loads whatever url holds.
        webView.loadUrl(url);//显示网页链接
    }

}
