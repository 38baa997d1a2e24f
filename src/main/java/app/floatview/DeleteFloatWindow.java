/*
 * Adds a fixed-size translucent window, centered horizontally on the bottom edge of the screen,
 * that serves as a drop target during a drag. The constructor inflates the layout and builds the
 * window parameters once. show() adds the window. handleTouch() takes the drag's events, recolors
 * the target by whether the raw touch point lies over it, and fires the callback only for an
 * ACTION_UP inside it. hide() removes the window, and the showing flag keeps repeated show() or
 * hide() calls from adding or removing the view twice.
 */
package app.floatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.huimee.jytx.R;

import app.util.AppInstallUtils;

public class DeleteFloatWindow {

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;
    private LinearLayout deleteLayout;
    private boolean showing = false;
    /**
     * When true, the window uses an overlay type that can appear above other apps; when false, it
     * is a sub-window attached to the activity's window.
     */
    private boolean systemOverlay;
    private View rootView;
    private Activity activity;
    private int screenWidth;
    private int screenHeight;
    private int viewWidth;
    private int viewHeight;
    private int designWidth = 200;
    private int designHeight = 100;

    public DeleteFloatWindow(Activity activity, boolean isSystem) {
        this.activity = activity;
        systemOverlay = isSystem;
        initViews();
        initWindowParams();
    }

    public void hide() {
        if(showing){
            // The flag is cleared before removal, so a failed removeView still leaves the window
            // counted as hidden.
            showing = false;
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWindowParams(){
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        viewWidth = AppInstallUtils.dpToPx(activity,designWidth);
        viewHeight = AppInstallUtils.dpToPx(activity,designHeight);
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;

        if (systemOverlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 适配
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        } else {
            // A sub-window takes its parent token from the activity's window, which is why show()
            // waits until the decor view has a window token.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        // 背景透明不影响事件接收
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // These are screen coordinates of the top-left corner under START|TOP gravity. On a
        // 1080x2340 px screen with a target that converts to 600x300 px, x = 540 - 300 = 240 and y
        // = 2340 - 300 = 2040, which centers it on the bottom edge.
        layoutParams.x = screenWidth/2 - viewWidth/2;
        layoutParams.y = screenHeight - viewHeight;
    }

    private void initViews(){
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_delete_floating, null);
        deleteLayout = rootView.findViewById(R.id.delete_ll);
    }

    // 辅助方法：检查坐标是否在View内部
    private boolean isTouchInside(View view, float x, float y) {
        // The view's on-screen rectangle, edges included, is compared with raw screen coordinates;
        // the size comes from the last measure pass.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    /**
     * This is called for drag events; with a null callback it only updates the highlight. Moves
     * and ACTION_CANCEL never fire onDelete, and the drawable is fetched again on every call.
     */
    public void handleTouch(MotionEvent event,Callback callback) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // 检查触摸点是否在对话框内
        boolean isInside = isTouchInside(rootView, rawX, rawY);
        if (isInside) {
            deleteLayout.setBackground(ContextCompat.getDrawable(activity,R.drawable.bg_oval_red));
            if(event.getAction() == MotionEvent.ACTION_UP){
                if(callback!=null){
                    callback.onDelete();
                }
            }
        }else{
            deleteLayout.setBackground(ContextCompat.getDrawable(activity,R.drawable.bg_oval_dddddd));
        }
    }

    public void show(){
        // Sub-window types need the activity's window token. If the decor view has none yet, the
        // add is posted to the content view's queue to run after the hierarchy is attached.
        IBinder iBinder = activity.getWindow().getDecorView().getWindowToken();

        if(!showing){
            if(iBinder == null){
                activity.findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        if(showing && windowManager!=null && rootView!=null && layoutParams!=null){
                            windowManager.addView(rootView, layoutParams);
                        }
                    }
                });
            }else{
              if(windowManager!=null && rootView!=null && layoutParams!=null){
                  windowManager.addView(rootView, layoutParams);
              }
            }
            // showing is set even when addView is only posted, so a second show() before the post
            // runs does not add the view twice. A hide() in that gap reaches removeView on an
            // unattached view, and its exception is caught; the post then adds nothing.
            showing = true;
        }
    }

    public interface Callback {
        void onDelete();
    }
}
