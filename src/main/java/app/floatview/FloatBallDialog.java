/*
 * Shows a centered, wrap-content dialog with two actions, one on the open text and one on the
 * close icon. Each click reports to the registered ActionListener, if there is one, and then
 * dismisses the dialog. Back presses and outside touches are disabled, so these two views are the
 * only way a user closes it.
 */
package app.floatview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huimee.jytx.R;

public class FloatBallDialog extends Dialog {

    private TextView openText;
    private ImageView closeIcon;
    private ActionListener actionListener;

    public FloatBallDialog(Context context) {
        // The app's base dialog style is used when no theme is given.
        this(context,R.style.base_dialog_style);
    }

    public FloatBallDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_float_ball);
        WindowManager.LayoutParams params= getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);    //将属性设置给窗体
        setCanceledOnTouchOutside(false);//点击外部不可取消
        // This also blocks the back key, whereas the call above covers only outside touches.
        setCancelable(false);
        openText = findViewById(R.id.open_tv);
        closeIcon = findViewById(R.id.close_iv);

        openText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener!=null){
                    actionListener.onOpen();
                }
                dismiss();
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener!=null){
                    actionListener.onClose();
                }
                dismiss();
            }
        });
    }

    /**
     * The listener is read at click time, so it can be set before or after show(). With null, both
     * clicks only dismiss.
     */
    public void setOnClickListener(ActionListener listener){
        this.actionListener = listener;
    }

    public interface ActionListener{
        void onOpen();
        void onClose();
    }
}
