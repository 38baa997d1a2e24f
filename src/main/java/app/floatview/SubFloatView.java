/*
 * Shows a draggable floating icon window that summarizes download progress for items keyed by
 * package name. show() attaches it at the right edge, halfway down; updateItem() and removeItem()
 * ignore calls until then, and hide() detaches it and drops every item. The first item in
 * insertion order drives the icon, progress and status text, and a badge shows the count once
 * there are two or more. Dragging moves the window and shows a DeleteFloatWindow, and releasing
 * over it hides this window. A quick release calls the Listener, and every release animates the
 * window to the nearer side edge and stores the position.
 */
package app.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huimee.jytx.R;

import app.config.AppConstants;
import app.util.AppInstallUtils;
import app.util.PrefsStore;
import app.stats.BehaviorTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubFloatView {

    /**
     * show() sets this as soon as the add is issued or posted; only a hide() that does not throw
     * clears it.
     */
    private boolean attached = false;


    private boolean useAppContext;
    /**
     * Records whether the icon for the current first item has been requested. While true,
     * updateItem does not fetch again, even if that item's url changes.
     */
    private boolean loaded = false;
    /**
     * Sequence number of the latest loadIcon call. The handler compares it with the tag on each
     * downloaded result.
     */
    private int iconLoads;
    private int viewWidthDp = 50;
    /**
     * The offset is subtracted from the right-edge x in initLayoutParams, show() and moveToEdge;
     * at 0 the view sits flush with the edge.
     */
    private int offset = 0;

    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Listener callback;
    private DeleteFloatWindow deleteWindow;

    private int viewWidth;
    private int screenWidth;
    private int screenHeight;
    private View rootView;
    private ImageView iconView;
    private TextView subscriptText,statusText,progressText;
    /**
     * Holds the raw screen point already applied to the window position. ACTION_DOWN sets it, and
     * each move advances it by whole pixels.
     */
    private float touchX;
    private float touchY;
    // 用于存储键值对，key为字符串，value为Item对象
    private Map<String, Item> items = new LinkedHashMap<>();
    private long lastTouchTime;
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private long lastClickTime;

    public SubFloatView(Activity activity, boolean useAppContext) {
        this.activity = activity;
        this.useAppContext = useAppContext;
        initViews();
        initLayoutParams();
        setupTouchListener();
    }

    private void setupTouchListener() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录初始触摸位置和时间
                        lastTouchTime = System.currentTimeMillis();
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 计算移动距离并更新位置
                        float dx = event.getRawX() - touchX;
                        float dy = event.getRawY() - touchY;
                        // The delta is measured from the previous move event, not the down point.
                        // Only whole pixels move the view, and the reference moves by the same
                        // amount, so the fractions carry over to the next step.
                        layoutParams.x += (int) dx;
                        layoutParams.y += (int) dy;
                        touchX += (int) dx;
                        touchY += (int) dy;

                        // The position is clamped with the view's laid-out size. On a 1080 px wide
                        // screen with a 150 px wide view, x stays within 0 to 930.
                        if(layoutParams.x < 0) {
                            layoutParams.x = 0;
                        }
                        if(layoutParams.x > screenWidth - rootView.getWidth()) {
                            layoutParams.x = screenWidth - rootView.getWidth();
                        }
                        if(layoutParams.y < 0) {
                            layoutParams.y = 0;
                        }
                        if(layoutParams.y > screenHeight - rootView.getHeight()) {
                            layoutParams.y = screenHeight - rootView.getHeight();
                        }

                        try {
                            windowManager.updateViewLayout(rootView,layoutParams);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // The delete target is created on the first move of a drag and reused for
                        // later moves. Its show() does nothing once it is showing, so calling it
                        // on every move adds the window only once.
                        if(deleteWindow == null) {
                            deleteWindow = new DeleteFloatWindow(activity,useAppContext);
                        }
                        deleteWindow.handleTouch(event,null);
                        deleteWindow.show();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        if(deleteWindow!=null){
                            // Only an ACTION_UP over the target calls onDelete, which detaches
                            // this window and drops all items; ACTION_CANCEL never deletes. The
                            // target is then removed and discarded, so the next drag creates a
                            // fresh one.
                            deleteWindow.handleTouch(event, new DeleteFloatWindow.Callback() {
                                @Override
                                public void onDelete() {
                                    hide();
                                }
                            });
                            deleteWindow.hide();
                            deleteWindow = null;
                        }

                        // A release within 150 ms of the down event counts as a tap, however far
                        // the finger moved.
                        if (isQuickTap()) {
                            // Throttling only skips the layout refresh and the behavior report;
                            // onTap still runs for every quick tap, throttled or not.
                            if(!isThrottled()){
                                try {
                                    windowManager.updateViewLayout(rootView,layoutParams);
                                }catch (Exception e){
                                    Log.d("SubFloatView", e.toString());
                                    e.printStackTrace();
                                }
                                BehaviorTracker.reportBehavior("点击下载悬浮窗","点击","点击下载悬浮窗时统计","下载悬浮窗");
                            }
                            if(callback!=null){
                                callback.onTap();
                            }
                        }
                        // 移动到屏幕边缘
                        moveToEdge(layoutParams,rootView);
                        break;
                }
                return false;
            }
        });
    }

    private void moveToEdge(WindowManager.LayoutParams layoutParams, View rootView) {
        // The width is read again so the snap uses the current screen width, for example after
        // rotation. isOnLeftSide() compares against this refreshed value.
        screenWidth = activity.getApplication().getResources().getDisplayMetrics().widthPixels;
        // The window snaps by its left x. With screenWidth 1080 and viewWidth 150 px, x = 600 is
        // not below 540, so it goes to 1080 - 150 - 0 = 930, while x = 400 goes to 0.
        int endX = isOnLeftSide() ? 0 : (screenWidth - viewWidth - offset);
        // 创建属性动画
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, endX);
        animator.setDuration(300);
        // Each frame writes the animated x into the shared layout params and pushes it to the
        // window manager; y stays where the drag left it.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.x = (int) animation.getAnimatedValue();
                try {
                    windowManager.updateViewLayout(rootView,layoutParams);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter(){

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                PrefsStore.getInstance().putInt("SyFloatViewLocX",SubFloatView.this.layoutParams.x);
                PrefsStore.getInstance().putInt("SyFloatViewLocY",SubFloatView.this.layoutParams.y);
            }
        });
        animator.start();
    }

    private void initViews(){
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_sub_floating, null);
        iconView = rootView.findViewById(R.id.syj_sub_iv);
        subscriptText = rootView.findViewById(R.id.subscript_tv);
        statusText = rootView.findViewById(R.id.status_tv);
        progressText = rootView.findViewById(R.id.progress_tv);
    }

    private void initLayoutParams(){
        // viewWidthDp is the assumed view width for edge placement.
        viewWidth = AppInstallUtils.dpToPx(activity,viewWidthDp);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With useAppContext, the window is added through the application's window manager with an
        // overlay type, so it is not tied to this activity's window. Otherwise it is a sub-window
        // attached to the activity.
        if(useAppContext){
            windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 适配
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }else{
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        screenWidth = activity.getApplication().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getApplication().getResources().getDisplayMetrics().heightPixels;

        // 背景透明不影响事件接收
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // The window starts at the right edge, halfway down. On a 1080x2340 px screen with
        // viewWidth 150, x = 930 and y = 1170.
        layoutParams.x = screenWidth - viewWidth - offset;
        layoutParams.y = activity.getResources().getDisplayMetrics().heightPixels / 2;
    }

    // 辅助方法：检查左侧或右侧
    public boolean isOnLeftSide() {
        int screenMiddle = screenWidth / 2;
        return layoutParams.x < screenMiddle;
    }

    // 判断是否是快速点击的辅助方法
    public boolean isQuickTap() {
        // The time is measured at release from the last ACTION_DOWN. For example, down at 1000 ms
        // and up at 1120 ms gives 120 < 150, which counts as a tap.
        long elapsedTime = System.currentTimeMillis() - lastTouchTime;
        return elapsedTime < 150;
    }

    // 两次点击间隔小于 MIN_CLICK_DELAY_TIME 时返回 true
    private boolean isThrottled() {
        // lastClickTime moves only on an accepted click, so taps every 300 ms are accepted at 0,
        // 600 and 1200 ms and throttled in between.
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = curClickTime;
        return false;
    }

    /**
     * The handler is bound to the main looper so the bitmap is set on the UI thread; 0x58 is the
     * message code that loadIcon sends.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0x58:
                    // A load that a newer one has replaced is dropped.
                    if (msg.arg1 != iconLoads) {
                        break;
                    }
                    Bitmap bitmap = (Bitmap) msg.obj;
                    iconView.setImageBitmap(bitmap);
                    break;
            }
        }
    };

    public void loadIcon(String url){
        final int load = ++iconLoads;
        new Thread(){

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Each call runs on its own new thread. Only the connect timeout is set, and
                    // any response other than 200 leaves the icon unchanged.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        //200是返回的响应码 获取网络图片 转换成bitmap对象
                        InputStream is = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        //通过handler切换到主线程
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = 0x58;
                        msg.arg1 = load;
                        // The message is sent before the stream is closed. An IOException is only
                        // printed and sends nothing.
                        handler.sendMessage(msg);
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }
    public void show(){

        // This uses the same token check as DeleteFloatWindow.show(): without a window token, the
        // add is posted to the content view so it runs once the activity window is attached.
        IBinder iBinder = activity.getWindow().getDecorView().getWindowToken();

        if(!attached){
            // Each new attach resets the position to the right edge at middle height; the position
            // saved after the last drag is not applied here.
            layoutParams.x = screenWidth - viewWidth - offset;
            layoutParams.y = activity.getResources().getDisplayMetrics().heightPixels / 2;
            if(iBinder == null){
                activity.findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        if(windowManager!=null && rootView!=null && layoutParams!=null){
                            windowManager.addView(rootView, layoutParams);
                        }
                    }
                });
            }else{
                if(windowManager!=null && rootView!=null && layoutParams!=null){
                    windowManager.addView(rootView, layoutParams);
                }
            }
            // attached is true even while the add is still posted, so updateItem() is accepted at
            // once.
            attached = true;
        }
    }

    /**
     * Only visibility changes here: the window stays added and attached is unchanged, so item
     * updates continue while the view is hidden.
     */
    public void showView(){
        if(rootView!=null){
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public interface Listener {
        void onTap();
    }

    /**
     * A mutable holder for one package's latest icon url, progress text and status text;
     * updateItem overwrites its fields in place.
     */
    public static class Item {
        String url;
        String progress;
        String status;

        public Item(String url,String progress,String status) {
            this.url = url;
            this.progress = progress;
            this.status = status;
        }
    }

    public void updateItem(String packageName,String url,String currentProgress, String statusText) {
        // 如果未 attach，直接不显示任何内容
        if(!attached){
            return;
        }
        Item item = items.get(packageName);
        // A new key goes to the end of the LinkedHashMap. An existing key is updated in place and
        // keeps its position, so the displayed first item changes only through removal.
        if(item == null){
            // 如果不存在，将新的键值对添加到Map中
            items.put(packageName, new Item(url,currentProgress,statusText));
        }else{
            item.url = url;
            item.progress = currentProgress;
            item.status = statusText;
        }
        // 遍历Map的键集
        for (String key : items.keySet()) {
            // 使用迭代器获取第一个键，然后立即退出循环
            Item i = items.get(key);
            // Only the first entry is examined, because both branches break after one pass; an
            // update to a later item changes only the badge.
            if(i!=null){
                // The icon is fetched once per first item; loaded resets when that item is removed
                // or the window hides.
                if(!loaded){
                    loaded = true;
                    url = i.url;
                    if (!TextUtils.isEmpty(url)) {
                        // An address without an http prefix gets http: prepended, so a
                        // scheme-relative address beginning with // becomes an http one.
                        if (!url.startsWith("http")) {
                            url = "http:" + url;
                        }
                        loadIcon(url);
                    }
                }
                // Progress is hidden when it is empty or when the status equals the literal
                // compared here. Otherwise it is shown with a percent sign, so 45 displays as 45%.
                if(TextUtils.isEmpty(i.progress)||"待安装".equals(i.status)){
                    progressText.setVisibility(View.GONE);
                }else{
                    progressText.setText(i.progress+"%");
                    progressText.setVisibility(View.VISIBLE);
                }
                this.statusText.setText(i.status);
                break;
            }
            break;
        }
        // The badge appears only from two items up: two packages show 2, and one shows nothing.
        if(items.size()>1){
            subscriptText.setVisibility(View.VISIBLE);
            subscriptText.setText(items.size()+"");
        }else{
            subscriptText.setVisibility(View.GONE);
        }
    }

    public void removeItem(String packageName) {
        if(!attached){
            return;
        }
        // 遍历Map的键集
        for (String key : items.keySet()) {
            // 使用迭代器获取第一个键，然后立即退出循环
            // Removal happens just before the unconditional break, so the foreach iterator is
            // never advanced after the map changes. key is always the first key.
            Item item = items.remove(packageName);
            // The loop runs at most once, with key as the first key, and removes packageName
            // wherever it sits. An absent packageName changes nothing except the badge refresh
            // below.
            if(item!=null){
                // Only removing the displayed first item changes the display: the new first item's
                // icon is fetched and its progress and status are shown. Removing any other item
                // changes just the badge.
                if(packageName.equals(key)){
                    Iterator<String> iterator = items.keySet().iterator();
                    if (iterator.hasNext()) {
                        Item t = items.get(iterator.next());
                        if(t!=null){
                            String url = t.url;
                            if (!TextUtils.isEmpty(url)) {
                                if (!url.startsWith("http")) {
                                    url = "http:" + url;
                                }
                                loadIcon(url);
                            }
                            loaded = true;
                            if(TextUtils.isEmpty(t.progress)||"待安装".equals(t.status)){
                                progressText.setVisibility(View.GONE);
                            }else{
                                progressText.setText(t.progress+"%");
                                progressText.setVisibility(View.VISIBLE);
                            }
                            statusText.setText(t.status);
                        }
                    }else{
                        // No item is left, so the window is detached and the shared flag is reset.
                        loaded = false;
                        hide();
                        AppConstants.updateDialogShown = false;
                    }
                }
            }
            break;
        }
        if(items.size()>1){
            subscriptText.setVisibility(View.VISIBLE);
            subscriptText.setText(items.size()+"");
        }else{
            subscriptText.setVisibility(View.GONE);
        }

        // This covers the empty map that the loop skips, such as removeItem() on an attached
        // window that has no items.
        if(items.size()<=0){
            loaded = false;
            hide();
            AppConstants.updateDialogShown = false;
        }
    }

    /**
     * Clears all items, so the next first item loads its icon, and resets updateDialogShown.
     * removeViewImmediate detaches synchronously.
     */
    public void hide(){
        try {
            if(attached) {
                // If removal throws, the exception is only logged, and attached, items and loaded
                // keep their values.
                windowManager.removeViewImmediate(rootView);
                attached = false;
                items.clear();
                loaded = false;
                AppConstants.updateDialogShown = false;
            }
        }catch (Exception e){
            Log.d("SubFloatView", e.toString());
        }
    }

    public void hideView(){
        if(rootView!=null){
            rootView.setVisibility(View.GONE);
        }
    }
}
