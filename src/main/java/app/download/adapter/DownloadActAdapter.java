/*
 * Binds a list of DownloadActBean records into item_download3 rows. Each row shows a game's name,
 * icon, grade, size and up to two tags, plus an action button whose label depends on whether the
 * bean's package is installed. The install check runs once per bind, and its result is captured by
 * the button's click handler, so OnProcessBtnListener receives the row's position at tap time
 * together with that flag. Icon taps hand the game id, as text, to OnItemClickListener. formatSize
 * and divide turn the byte count into the two-decimal text of the size column.
 */
package app.download.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.huimee.dabaoapp.bean.DownloadActBean;
import com.huimee.dabaoapp.ui.view.DownloadProgressButton;
import com.huimee.jytx.R;

import app.util.AppInstallUtils;

import java.math.BigDecimal;
import java.util.List;

public class DownloadActAdapter extends RecyclerView.Adapter<DownloadActAdapter.ActViewHolder> {

    public Context context;
    public List<DownloadActBean> items;
    /**
     * Called from icon taps without a null check, so it has to be set before rows can be tapped.
     */
    public OnItemClickListener itemClickListener;
    /**
     * May stay null; button taps check for it and then do nothing.
     */
    public OnProcessBtnListener processBtnListener;

    /**
     * Keeps the caller's list reference itself, so the caller's later changes show once
     * RecyclerView is notified.
     */
    public DownloadActAdapter(Context context, List<DownloadActBean> data) {
        this.context = context;
        this.items = data;
    }
    
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnProcessBtnListener(
            OnProcessBtnListener processBtnListener) {
        this.processBtnListener = processBtnListener;
    }


    @Override
    public ActViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the row gets the parent's layout params while RecyclerView adds
        // it itself.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download3, parent, false);
        return new ActViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ActViewHolder holder, int position) {
        final DownloadActBean bean = items.get(holder.getAdapterPosition());
        // replace drops every ".apk" in the subject, so "game.apk" shows as "game".
        holder.nameView.setText(bean.getSubject().replace(".apk", ""));
        String iconUrl = bean.getGame_mobile_icon();
        if (!TextUtils.isEmpty(iconUrl)) {
            if (!iconUrl.startsWith("http")) {
                iconUrl = "http:" + iconUrl;
            }
            Glide.with(context).load(iconUrl).into(holder.icon);
        } else {
            // Clearing first cancels a load still pending for whatever this recycled view showed
            // before, so that image cannot land on top of the placeholder later.
            Glide.with(context).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_placeholder);
        }
    
    
        // Checked on every bind, so a row rebound after an install or uninstall shows the current
        // state.
        final boolean installed = AppInstallUtils.isInstalled(context, bean.getPackage_name());
        // Both branches put the button in install state; only the label differs, 打开 (open) when
        // installed and 重新安装 (reinstall) otherwise.
        if (installed) {
            holder.actionButton.setInstallState();
            holder.actionButton.setCurrentText("打开");
        } else {
            holder.actionButton.setInstallState();
            holder.actionButton.setCurrentText("重新安装");
        }
        holder.gradeView.setText(bean.getGrade());
        holder.sizeView.setText(formatSize(bean.getSize()));
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending to an empty string turns the id into text, so the listener always
                // receives a String.
                itemClickListener.onItemClick(bean.getGame_id() + "");
            }
        });

        // custom_tag takes priority; tag is used only when custom_tag is empty, and with neither
        // both tag views are hidden.
        if (!TextUtils.isEmpty(bean.getCustom_tag())) {
            // Only the first two pieces are shown, so "a,b,c" shows a and b; with no comma the
            // whole string goes into the first tag and the second is hidden.
            String[] tags = bean.getCustom_tag().split(",");
            if (tags.length > 1) {
                holder.tag1View.setText(tags[0]);
                holder.tag2View.setText(tags[1]);
                holder.tag1View.setVisibility(View.VISIBLE);
                holder.tag2View.setVisibility(View.VISIBLE);
            } else {
                holder.tag1View.setText(bean.getCustom_tag());
                holder.tag1View.setVisibility(View.VISIBLE);
                holder.tag2View.setVisibility(View.GONE);
            }
        } else if(!TextUtils.isEmpty(bean.getTag())){
            String[] tags = bean.getTag().split(",");
            if (tags.length > 1) {
                holder.tag1View.setText(tags[0]);
                holder.tag2View.setText(tags[1]);
                holder.tag1View.setVisibility(View.VISIBLE);
                holder.tag2View.setVisibility(View.VISIBLE);
            } else {
                holder.tag1View.setText(bean.getTag());
                holder.tag1View.setVisibility(View.VISIBLE);
                holder.tag2View.setVisibility(View.GONE);
            }
        } else {
            holder.tag1View.setVisibility(View.GONE);
            holder.tag2View.setVisibility(View.GONE);
        }
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs both a listener and a live position; the position is read at tap time,
                // while installed is the value from the last bind.
                if (processBtnListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    processBtnListener.onProcess(holder.getAdapterPosition(), installed);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return items == null ? 0 : items.size();
    }

    /**
     * pos is the adapter position at tap time; isInstalled is the install check made when the row
     * was last bound.
     */
    public interface OnProcessBtnListener {
        void onProcess(int pos, boolean isInstalled);
    }

    public static class ActViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameView, gradeView, sizeView, tag1View, tag2View;
        public DownloadProgressButton actionButton;

        public ActViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            gradeView = itemView.findViewById(R.id.grade_tv);
            sizeView = itemView.findViewById(R.id.size_tv);
            tag1View = itemView.findViewById(R.id.tag1_tv);
            tag2View = itemView.findViewById(R.id.tag2_tv);
            actionButton = itemView.findViewById(R.id.download_btn);
        }

    }

    /**
     * Picks the largest unit the size reaches, then divides by it to two places: 1572864 gives
     * "1.50MB", 500 gives "500.00B", and a negative size falls to the byte branch.
     */
    public static String formatSize(long size) {
        // 1024*1024*1024 is 2^30, which still fits in int before it is widened to long.
        long GB = 1024*1024*1024;//定义GB的计算常量
        long MB =1024*1024;//定义MB的计算常量
        long KB=1024;//定义KB的计算常量
        String result = "";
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
        // A negative scale is rejected up front; the arguments must be plain decimal strings or
        // the BigDecimal constructor throws NumberFormatException. Ties go toward zero, so 1152
        // bytes, exactly 1.125KB, comes out as "1.12KB".
        if(scale<0){
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        //java.math.BigDecimal.ROUND_HALF_DOWN表示五舍六入
        return new BigDecimal(v1).divide(new BigDecimal(v2),scale,BigDecimal.ROUND_HALF_DOWN).toString();
    }
    /**
     * Receives the game id as a string when a row's icon is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(String gameId);
    }
}
