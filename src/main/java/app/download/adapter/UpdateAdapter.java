/*
 * Shows a list of SDKUpdateBean entries as update rows, each with an icon, name, rating, size, up
 * to two tags and an update button. onBindViewHolder fills every recycled row from the list and
 * wires clicks to two listeners set by the owner. The icon reports the game id, and the button
 * reports the row's current adapter position. formatSize turns a byte count into a two-decimal
 * binary unit by way of divideToString.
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
import com.huimee.dabaoapp.bean.SDKUpdateBean;
import com.huimee.jytx.R;

import java.math.BigDecimal;
import java.util.List;

public class UpdateAdapter extends RecyclerView.Adapter<UpdateAdapter.UpdateViewHolder> {

    public Context context;
    /**
     * The list is kept by reference, not copied, so changes show only after the owner notifies the
     * adapter.
     */
    public List<SDKUpdateBean> updateList;
    /**
     * The icon click calls this with no null check, so it must be set before rows can be clicked.
     */
    public OnItemClickListener itemClickListener;

    /**
     * May stay null; the button click checks for that.
     */
    public OnProcessBtnListener processBtnListener;

    public UpdateAdapter(Context context, List<SDKUpdateBean> updateList) {
        this.context = context;
        this.updateList = updateList;
    }

    /**
     * Picks the largest unit not above size, in steps of 1024. For example, 1536 gives 1.50KB and
     * 500 gives 500.00B; 1048575 stays under MB and rounds to 1024.00KB.
     */
    public static String formatSize(long size) {
        final long GB = 1024 * 1024 * 1024;
        final long MB = 1024 * 1024;
        final long KB = 1024;
        if (size >= GB) {
            return divideToString(size + "", GB + "", 2) + "GB";
        } else if (size >= MB) {
            return divideToString(size + "", MB + "", 2) + "MB";
        } else if (size >= KB) {
            return divideToString(size + "", KB + "", 2) + "KB";
        } else {
            return divideToString(size + "", "1", 2) + "B";
        }
    }

    /**
     * Divides v1 by v2 as exact decimals and rounds to scale places with half-down, so an exact
     * half is dropped: 1 divided by 8 gives 0.12. Non-numeric text throws NumberFormatException
     * and a zero divisor throws ArithmeticException; a negative scale is rejected before either.
     */
    public static String divideToString(String v1, String v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        BigDecimal num1 = new BigDecimal(v1);
        BigDecimal num2 = new BigDecimal(v2);
        return num1.divide(num2, scale, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    @Override
    public void onBindViewHolder(final UpdateViewHolder holder, int position) {
        // The entry is read by the holder's adapter position rather than the position argument.
        SDKUpdateBean updateBean = updateList.get(holder.getAdapterPosition());
        // 标题
        holder.name.setText(updateBean.getSubject().replace(".apk",""));

        String iconUrl = updateBean.getGame_mobile_icon();
        if (!TextUtils.isEmpty(iconUrl)) {
            if(!iconUrl.startsWith("http")){
                iconUrl = "http:"+iconUrl;
            }
            Glide.with(context).load(iconUrl).into(holder.icon);
        } else {
            // Clearing cancels any earlier load into this recycled view, so an old icon cannot
            // arrive after the placeholder is set.
            Glide.with(context).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_placeholder);
        }

        // 下载
        holder.downloadButton.setText("更新");

        // grade 评分
        holder.grade.setText(updateBean.getGrade());
        // 游戏大小
        holder.size.setText(formatSize(updateBean.getSize()));

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(updateBean.getGame_id() + "");
            }
        });

        // custom_tag takes priority over tag. A comma list shows its first two parts and ignores
        // the rest, e.g. a,b,c shows a and b. With one part, tag1 shows the whole string and tag2
        // is hidden; because split drops trailing empty parts, a, also counts as one part and is
        // shown with its comma.
        if (!TextUtils.isEmpty(updateBean.getCustom_tag())) {
            String[] split = updateBean.getCustom_tag().split(",");
            if (split.length > 1) {
                holder.tag1.setText(split[0]);
                holder.tag2.setText(split[1]);
                holder.tag1.setVisibility(View.VISIBLE);
                holder.tag2.setVisibility(View.VISIBLE);
            } else {
                holder.tag1.setText(updateBean.getCustom_tag());
                holder.tag1.setVisibility(View.VISIBLE);
                holder.tag2.setVisibility(View.GONE);
            }
        } else {
            // With neither tag field set, both views are hidden so a recycled row does not keep
            // the previous item's tags.
            if (TextUtils.isEmpty(updateBean.getTag())) {
                holder.tag1.setVisibility(View.GONE);
                holder.tag2.setVisibility(View.GONE);
            } else {
                String[] split = updateBean.getTag().split(",");
                if (split.length > 1) {
                    holder.tag1.setText(split[0]);
                    holder.tag2.setText(split[1]);
                    holder.tag1.setVisibility(View.VISIBLE);
                    holder.tag2.setVisibility(View.VISIBLE);
                } else {
                    holder.tag1.setText(updateBean.getTag());
                    holder.tag1.setVisibility(View.VISIBLE);
                    holder.tag2.setVisibility(View.GONE);
                }
            }
        }

        // 开始下载
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time and skipped when it is NO_POSITION, as it is
                // while the row is being removed or not yet laid out, so the listener never gets
                // an invalid index.
                if (null != processBtnListener && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    processBtnListener.onProcessClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update_download, parent, false);
        return new UpdateViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return updateList == null ? 0 : updateList.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnProcessBtnListener(OnProcessBtnListener processBtnListener) {
        this.processBtnListener = processBtnListener;
    }

    /**
     * Looks up the row's views once per holder so binding never searches the layout again.
     */
    public static class UpdateViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView grade;
        public TextView size;
        public TextView tag1;
        public TextView tag2;
        public TextView downloadButton;

        public UpdateViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            grade = itemView.findViewById(R.id.grade_tv);
            size = itemView.findViewById(R.id.size_tv);
            tag1 = itemView.findViewById(R.id.tag1_tv);
            tag2 = itemView.findViewById(R.id.tag2_tv);
            downloadButton = itemView.findViewById(R.id.download_btn);
        }
    }

    /**
     * Receives the game id as a string.
     */
    public interface OnItemClickListener {
        void onItemClick(String gameId);
    }

    /**
     * Receives the adapter position read at click time.
     */
    public interface OnProcessBtnListener {
        void onProcessClick(int position);
    }
}
