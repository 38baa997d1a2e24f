/*
 * Shows an update prompt with version, scrollable release notes, an update button and a close
 * button, built in e() and wired in h(). Tapping update reports onUpdate, switches the button to a
 * downloading state with a visible progress bar, and unbinds it so it cannot fire twice. showRetry
 * restores a retry label and rebinds through h(). A forced update hides the close button.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.util.DialogUtils;
import app.util.ScreenUtils;

public class UpdateDialog extends h.c.b.b.a.a {

    public ImageView closeButton;
    public TextView contentView;
    public TextView updateText;
    public TextView versionView;
    public ProgressBar progressBar;
    public RelativeLayout updateButton;

    public Context context;
    public String version;
    public String content;
    public boolean forced = false;

    public UpdateListener listener;

    public UpdateDialog(Context context, String version, String content, boolean forced, UpdateListener listener) {
        super(context);
        this.context = context;
        this.version = version;
        this.content = content;
        this.forced = forced;
        this.listener = listener;
        // Set in the constructor, so back-key and outside-touch dismissal are off before the view
        // is built.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void onUpdateClick(View v) {
        listener.onUpdate();
        updateText.setText("正在下载中");
        progressBar.setVisibility(View.VISIBLE);
        // Removing the handler keeps repeated taps from calling onUpdate again until showRetry
        // rebinds it.
        updateButton.setOnClickListener(null);
    }

    private void onCloseClick(View v) {
        listener.onCancel();
        dismiss();
    }

    @Override
    public View e() {

        k(ScreenUtils.dpToPx(273) / ScreenUtils.getScreenWidth());

        h.c.a.a anim = new h.c.a.b.a();
        anim.b(250);
        i(anim);
        View view = View.inflate(context, R.layout.dialog_update, null);
        versionView = view.findViewById(R.id.tv_version);
        contentView = view.findViewById(R.id.tv_content);
        updateButton = view.findViewById(R.id.btn_update);
        updateText = view.findViewById(R.id.tv_update);
        progressBar = view.findViewById(R.id.progress);
        closeButton = view.findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(version)) {
            versionView.setVisibility(View.VISIBLE);
            // A version of "2.1" displays as "V2.1"; when the version is empty, INVISIBLE below
            // keeps the view's space.
            versionView.setText("V" + version);
        } else {
            versionView.setVisibility(View.INVISIBLE);
        }

        contentView.setText(content);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        if (forced) {
            // INVISIBLE rather than GONE keeps the button's space in the layout; a non-forced
            // dialog leaves the layout's visibility unchanged.
            closeButton.setVisibility(View.INVISIBLE);
        }
        DialogUtils.initDialog(this);
        return view;
    }

    @Override
    public void h() {

        updateButton.setOnClickListener(v -> onUpdateClick(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
    }

    public void showRetry() {
        updateText.setText("重新下载");
        progressBar.setVisibility(View.INVISIBLE);
        // This also rebinds the close button, which h() sets again as well.
        h();  //重新绑定点击事件
    }

    public interface UpdateListener {
        void onUpdate();

        void onCancel();
    }
}
