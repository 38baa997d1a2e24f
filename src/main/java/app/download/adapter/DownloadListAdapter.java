/*
 * Lists finished downloads held as DownloadInfo records, and every row is bound the same completed
 * way: full bar, completed text in green, completed button, and the file's contentLength on both
 * sides of the size text. Each bind installs fresh click handlers that capture that row's info and
 * holder. The icon passes the gameId to OnSelectListener, and the action button passes the current
 * position to OnProcessBtnListener.onProcess. The close icon opens a DeleteDialog, and its
 * confirmation reports the click and then calls onDelete.
 */
package app.download.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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
import app.dialog.DeleteDialog;
import app.stats.ClickReporter;

import java.math.BigDecimal;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ItemViewHolder> {

    public Context context;
    /**
     * The caller's list; positions handed to the listeners index into it.
     */
    public List<DownloadInfo> items;
    /**
     * Called on icon taps without a null check, so it has to be set before rows can be tapped.
     */
    public OnSelectListener itemClickListener;
    /**
     * Carries both the button and the delete callbacks; when null, taps and confirmations do
     * nothing beyond the click report.
     */
    public OnProcessBtnListener processBtnListener;
    

    public void setOnItemClickListener(OnSelectListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnProcessBtnListener(
            OnProcessBtnListener processBtnListener) {
        this.processBtnListener = processBtnListener;
    }

    public DownloadListAdapter(Context context, List<DownloadInfo> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new ItemViewHolder(layout);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
    
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // info is captured by the icon handler below, so an icon tap uses the record from this
        // bind, not the one at tap time.
        final DownloadInfo info = items.get(holder.getAdapterPosition());
        holder.nameView.setText(info.name.replace(".apk", ""));
        // extras supplies this row's icon address; scheme-less values such as //host/a.png get
        // http: prefixed.
        String iconUrl = info.extras;
        if (!TextUtils.isEmpty(iconUrl)) {
            if (!iconUrl.startsWith("http")) {
                iconUrl = "http:" + iconUrl;
            }
            Glide.with(context).load(iconUrl).into(holder.icon);
        } else {
            // Clearing cancels a pending load from this view's previous row, so it cannot
            // overwrite the placeholder.
            Glide.with(context).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_placeholder);
        }
        // No progress is tracked here; every row is drawn at 100 and 下载完成 whatever the record
        // holds.
        holder.progressBar.setProgress(100);
        holder.statusView.setText("下载完成");
        holder.actionButton.setCompleted();
        holder.statusView.setTextColor(Color.parseColor("#2DC076"));
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (processBtnListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time, so it stays valid after earlier rows are
                    // removed; a row with no position is left alone.
                    processBtnListener.onProcess(holder.getAdapterPosition());
                }
            }
        });
        // Both halves are contentLength, so 1572864 shows as "1.50MB/1.50MB".
        holder.progressText.setText(formatSize(info.contentLength) + "/" + formatSize(info.contentLength));
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onSelect(info.gameId);
            }
        });

        //删除
        holder.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DeleteDialog dialog = new DeleteDialog(context);
                dialog.show();
                dialog.setOnClickListener(new DeleteDialog.DeleteListener() {
                    @Override
                    public void onConfirm() {
                        // The position is looked up again at confirm time, so the report and the
                        // delete use the row as it is now; a row removed meanwhile is left alone.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Read at the position the holder has now, so the report names the game
                        // currently in that row.
                        DownloadInfo current = items.get(holder.getAdapterPosition());
                        ClickReporter.reportClick(ClickReporter.clickCode120,current.gameId);
                        if (processBtnListener != null) {
                            // The adapter never changes items itself; it only passes the position
                            // on.
                            processBtnListener.onDelete(holder.getAdapterPosition());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
    
    }
    

    

    /**
     * Static, so it holds only view references; all behavior is wired in onBindViewHolder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView statusView;
        public TextView progressText;
        public ProgressBar progressBar;
        public DownloadProgressButton actionButton;
        public ImageView closeIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            progressText = itemView.findViewById(R.id.progress_tv);
            statusView = itemView.findViewById(R.id.download_status);
            actionButton = itemView.findViewById(R.id.download_btn);
            progressBar = itemView.findViewById(R.id.progress_pb);
            closeIcon = itemView.findViewById(R.id.download_close);
        }

    }

    /**
     * Same scaling as DownloadAdapter.formatSize: 1536 gives "1.50KB", and exactly 1024 gives
     * "1.00KB".
     */
    public static String formatSize(long size) {
        long GB = 1024*1024*1024;//定义GB的计算常量
        long MB =1024*1024;//定义MB的计算常量
        long KB=1024;//定义KB的计算常量
        String result = "";
        // The unit is chosen before rounding, so 1073741823 bytes, one short of a GB, comes out as
        // "1024.00MB".
        if(size>=GB){
            String first=size+"";
            String second=GB+"";
            result = divide(first, second, 2);
            return result+"GB";
        }else if(size>=MB){
            String first=size+"";
            String second=MB+"";
            result = divide(first, second, 2);
            return result+"MB";
        }else if(size>=KB){
            String first=size+"";
            String second=KB+"";
            result = divide(first, second, 2);
            return result+"KB";
        }else{
            // Below 1024 the value is divided by 1, which only adds two decimals: 500 gives
            // "500.00B" and 0 gives "0.00B".
            String first=size+"";
            String second=1+"";
            result = divide(first, second, 2);
            return result+"B";
        }

    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字按ROUND_HALF_DOWN舍入。
     * @param v1 被除数
     * @param v2 除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static String divide(String v1,String v2,int scale){
        // Negative scales are rejected. A zero divisor or a non-numeric string would make
        // BigDecimal throw, but formatSize only passes numeric strings and powers of 1024.
        if(scale<0){
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        //java.math.BigDecimal.ROUND_HALF_DOWN表示五舍六入
        return new BigDecimal(v1).divide(new BigDecimal(v2),scale,BigDecimal.ROUND_HALF_DOWN).toString();
    }

    /**
     * onProcess comes from the action button and onDelete from a confirmed delete; both receive
     * the adapter position at that moment.
     */
    public interface OnProcessBtnListener {
        void onProcess(int pos);
        void onDelete(int pos);
    }

    /**
     * Receives the gameId captured at bind when a row's icon is tapped.
     */
    public interface OnSelectListener{
        void onSelect(String gameId);
    }
}
