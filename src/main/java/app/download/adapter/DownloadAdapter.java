/*
 * Shows downloads in progress. Each DownloadRequest is bound to a row whose holder remembers the
 * request's taskId and registers itself as the request's ProgressListener. Progress and status
 * callbacks carry an owner id, and the holder ignores any that do not match its current taskId, so
 * a recycled holder reacts only to the task it now shows. onStatusChanged records the latest
 * status in the holder's state field, and onClick reads that field to decide whether the action
 * button starts, pauses or resumes the request, reporting each choice through ClickReporter. The
 * close area opens a DeleteDialog whose confirmation goes to OnDeleteListener.
 */
package app.download.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.huimee.dabaoapp.ui.view.DownloadProgressButton;
import com.huimee.jytx.R;

import app.download.DownloadInfo;
import app.download.DownloadLog;
import app.download.DownloadRequest;
import app.download.ProgressListener;
import app.util.DoubleClickChecker;
import app.dialog.DeleteDialog;
import app.stats.ClickReporter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * 下载列表适配器
 */

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
    /**
     * The caller's list, indexed by adapter position both at bind time and in the holder's click
     * handling.
     */
    public List<DownloadRequest> items;
    public Context context;
    /**
     * Optional; without it a confirmed delete only resets the button and reports the click.
     */
    public OnDeleteListener deleteListener;
    /**
     * Called from icon taps with the request's gameId.
     */
    public OnItemClickListener itemClickListener;

    public interface OnDeleteListener {
        void onDelete(int pos);
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener=listener;
    }

    public interface OnItemClickListener{
        void onItemClick(String gameId);
    }


    public DownloadAdapter(Context context, List<DownloadRequest> data,String owner,String eventTag) {
        this.context = context;
        this.items = data;
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DownloadViewHolder holder, int position) {
        final DownloadRequest item = items.get(position);
        // The id is set before the listener is registered, so every callback from then on is
        // checked against this request's taskId.
        holder.setTaskId(item.taskId);
        // The request now reports to this holder; a request that still reports here after a rebind
        // is filtered out by the taskId check in the callbacks.
        item.setProgressListener(holder);
        String url = item.url;
        if (!TextUtils.isEmpty(url)) {
            // Scheme-less addresses such as //host/a.png get http: prefixed before Glide loads
            // them.
            if (!url.startsWith("http")) {
                url = "http:" + url;
            }
            Glide.with(context).load(url).into(holder.icon);
        } else {
            // Clearing cancels a load still pending from this view's previous row, so that image
            // cannot later replace the placeholder.
            Glide.with(context).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_placeholder);
        }
        holder.nameView.setText(item.name.replace(".apk", ""));
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets gameId as stored on the request captured at this bind.
                itemClickListener.onItemClick(item.gameId);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Non-static so it can reach the adapter's items, context and deleteListener. One instance is
     * the click handler for three views and the progress callback of the bound request.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressListener {
        public ImageView icon;
        public TextView nameView;
        public TextView statusView;
        public TextView progressText;
        public ProgressBar progressBar;
        public DownloadProgressButton actionButton;
        /**
         * Owner id of the bound request; callbacks naming any other owner are dropped.
         */
        public String taskId;
        /**
         * Byte count and clock time of the last speed sample; the next speed is the bytes gained
         * since them over the time since them.
         */
        public long lastBytes = 0;
        public long lastTime = System.currentTimeMillis();
        /**
         * Gives the M/S figure one decimal place.
         */
        public DecimalFormat speedFormat = new DecimalFormat("0.0");

        public DownloadViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            statusView = itemView.findViewById(R.id.download_status);
            progressText = itemView.findViewById(R.id.progress_tv);
            progressBar = itemView.findViewById(R.id.progress_pb);
            actionButton = itemView.findViewById(R.id.download_btn);

            // The close area, the whole row and the action button all land in onClick, which tells
            // them apart by view id.
            itemView.findViewById(R.id.download_close_ll).setOnClickListener(this);
            itemView.setOnClickListener(this);
            actionButton.setOnClickListener(this);
        }

        @Override
        public void onProgress(DownloadInfo info, String owner, long progress, long max) {
            // A callback for a task other than the one bound now is dropped before any view is
            // touched.
            if (!owner.equals(taskId)) {
                return;
            }
            // max is floored at 1 so a length of 0 cannot divide by zero; 512 of 2048 bytes gives
            // 25.0, and the bar receives 25.
            float downProgress = progress * 100f / Math.max(max, 1L);

            // While the button's own getState() reports 3, progress callbacks leave the bar and
            // the text as they were.
            if (actionButton.getState() == 3) {
                return;
            }
            actionButton.setProgress(downProgress);
            progressBar.setProgress((int) downProgress);
            // Both sides use formatSize, for example "1.50MB/3.00MB".
            this.progressText.setText(formatSize(progress) + "/" + formatSize(max));
            // At zero bytes the speed baseline is left untouched, so sampling starts from the
            // first real progress.
            if (progress == 0) {
                return;
            }
            //速度计算：每隔500毫秒计算一次速度
            long currentTime = System.currentTimeMillis();
            float realSpeed;
            // Speed is recomputed at most once per 500 ms, over the time really elapsed. Calls in
            // between only update the bar and size text.
            if (currentTime - lastTime >= 500) {
                // The whole expression is long arithmetic, so the KB/s value is a whole number
                // before it becomes float. 1048576 bytes over 500 ms gives 2048, shown as
                // "2.0M/S"; 153600 bytes over 500 ms gives 300, shown as "300.0KB/S".
                realSpeed = (progress - lastBytes) * 1000 / (currentTime - lastTime) / 1024L;
                if (realSpeed < 1024) {
                    this.statusView.setText(realSpeed + "KB/S");
                } else {
                    this.statusView.setText(speedFormat.format(realSpeed / 1024f) + "M/S");
                }

                // Overwrites the color a status set, such as the completed green or the failed
                // red.
                this.statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                //重置下一次的计算
                lastBytes = progress;
                lastTime = currentTime;
            }
        }

        @Override
        public void onStatusChanged(String owner, int status) {
            if (!owner.equals(taskId)) {
                return;
            }
            Log.e("适配器收到状态通知：", "收到position" + getLayoutPosition());
            // Stored before the switch, so onClick sees every status, including values the switch
            // does not display.
            this.state = status;
            // Status 1 changes only the button and the color; the text stays the speed that
            // onProgress writes.
            switch (status) {
                case 0:
                    statusView.setText("下载");
                    statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                    DownloadLog.log("适配器收到状态通知：下载初始：");
                    break;
                case 1:
                    actionButton.setDownloading();
                    statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                    DownloadLog.log("适配器收到状态通知：下载中状态：");
                    break;
                case 2:
                    actionButton.setCompleted();
                    statusView.setText("下载完成");
                    statusView.setTextColor(context.getResources().getColor(R.color.color_0EAF56));
                    DownloadLog.log("适配器收到状态通知：下载完成：");
                    break;
                case 3:
                    statusView.setText("下载失败");
                    statusView.setTextColor(context.getResources().getColor(R.color.color_DD2222));
                    actionButton.setFailed();
                    DownloadLog.log("适配器收到状态通知：下载失败：");
                    break;
                case 4:
                    statusView.setText("暂停下载");
                    statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                    actionButton.setPaused();
                    DownloadLog.log("适配器收到状态通知：暂停状态：");
                    break;
                case 5:
                    statusView.setText("排队下载");
                    statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                    actionButton.setWaiting();
                    DownloadLog.log("适配器收到状态通知：排队下载：");
                    break;
            }
        }

        public void setTaskId(String taskId) {
            // A holder rebound to another task starts its speed baseline anew, as a new holder does.
            if (!taskId.equals(this.taskId)) {
                lastBytes = 0;
                lastTime = System.currentTimeMillis();
            }
            this.taskId = taskId;
        }

        /**
         * Last status from onStatusChanged; it is 0 until the first one arrives, which onClick
         * treats as a start.
         */
        public int state;

        @Override
        public void onClick(View v) {
            // Repeat taps that DoubleClickChecker judges too quick are ignored.
            if (DoubleClickChecker.isFastClick()){
                return;
            }
            final int position = this.getAdapterPosition();
            // A row being removed or rebound has no position, and its tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The request is looked up from the adapter's list at tap time, not captured at bind.
            final DownloadRequest request = items.get(position);

            if (R.id.download_btn == v.getId()) {
                // Branches on the last reported status, not on the button's own state. 0 starts,
                // 1, 5 and 11 pause, 3 starts again, 4 resumes, and 2 does nothing.
                switch (state) {
                    case 0:
                        request.start();
                        break;
                    case 1:
                        request.pause();
                        // The button shows paused at once instead of waiting for the status
                        // callback.
                        actionButton.setPaused();
                        ClickReporter.reportClick(ClickReporter.clickCode114,request.gameId);
                        break;
                    case 2:
                        break;
                    case 3:
                        request.start();
                        ClickReporter.reportClick(ClickReporter.clickCode116,request.gameId);
                        break;
                    case 4:
                        request.resume();
                        actionButton.setDownloading();
                        ClickReporter.reportClick(ClickReporter.clickCode115,request.gameId);
                        // A resume is also posted on EventBus under the EVENT_TAG_DL_PAUSE_RESUME
                        // tag, with the request's owner as the event.
                        EventBus.getDefault().post(request.owner,"EVENT_TAG_DL_PAUSE_RESUME");
                        break;
                    case 5:
                    case 11:
                        request.pause();
                        actionButton.setPaused();
                        ClickReporter.reportClick(ClickReporter.clickCode114,request.gameId);
                        break;
                }
            } else if (R.id.download_close_ll == v.getId()) {  //删除
                // Nothing happens until the user answers the dialog; the listener is attached
                // right after it is shown.
                final DeleteDialog dialog = new DeleteDialog(context);
                dialog.show();
                dialog.setOnClickListener(new DeleteDialog.DeleteListener() {
                    @Override
                    public void onConfirm() {
                        // The position is read again at confirm time, so it follows any list change
                        // while the dialog was open; a row with no position by then is left alone.
                        // request is still the one captured when the dialog opened.
                        int current = getAdapterPosition();
                        if (deleteListener != null && current != RecyclerView.NO_POSITION) {
                            deleteListener.onDelete(current);
                        }
                        // Runs whether or not a delete was passed on, so the button is reset and
                        // the click reported in both cases.
                        actionButton.reset();
                        ClickReporter.reportClick(ClickReporter.clickCode117,request.gameId);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }


    /**
     * Each unit starts at its exact power of 1024, and rounding happens after the unit is picked,
     * so 1048576 gives "1.00MB" while 1048575 gives "1024.00KB".
     */
    public static String formatSize(long size) {
        // 2^30 fits in int before widening, so the product does not overflow.
        long GB = 1024 * 1024 * 1024;//定义GB的计算常量
        long MB = 1024 * 1024;//定义MB的计算常量
        long KB = 1024;//定义KB的计算常量
        String result = "";

        if (size >= GB) {
            String first = size + "";
            String second = GB + "";
            result = divide(first, second, 2);
            return result + "GB";
        } else if (size >= MB) {
            String first = size + "";
            String second = MB + "";
            result = divide(first, second, 2);
            return result + "MB";
        } else if (size >= KB) {
            String first = size + "";
            String second = KB + "";
            result = divide(first, second, 2);
            return result + "KB";
        } else {
            String first = size + "";
            String second = 1 + "";
            result = divide(first, second, 2);
            return result + "B";
        }
    }


    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字按ROUND_HALF_DOWN舍入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static String divide(String v1, String v2, int scale) {
        // Negative scales are rejected. Ties round toward zero, so 1152/1024 = 1.125 comes out as
        // "1.12".
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        //java.math.BigDecimal.ROUND_HALF_DOWN表示五舍六入
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }


}
