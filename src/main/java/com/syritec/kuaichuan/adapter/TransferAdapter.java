/*
 * Displays transfer records in a RecyclerView, one row per ShareMessage with its file, size, peer,
 * time and progress. Each bind decides two things from the record: whether it is a contact, which
 * shows the number kept in filePath instead of a size, and which status text follows from
 * shareStatus and schedule.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.ShareMessage;

import java.util.List;

/**
 * 传输记录：文件名、大小（联系人为号码）、对方、时间、状态和进度。
 */
public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.ViewHolder> {
    private final Context context;
    private List<ShareMessage> list;

    public TransferAdapter(Context context, List<ShareMessage> list) {
        this.context = context;
        updateList(list);
    }

    public void updateList(List<ShareMessage> messages) {
        // The list is kept by reference, so after changing it the caller must call updateList or a
        // notify method for rows to refresh.
        list = messages;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transfer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShareMessage message = list.get(position);
        // Contact records have file type "linkman"; calling equals on the literal means a null
        // file type simply counts as not a contact.
        boolean linkman = "linkman".equals(message.getFileType());
        holder.tvFileName.setText(message.getFileName());
        holder.tvFileSize.setText(linkman ? "联系人 " + message.getFilePath()
                : Formatter.formatFileSize(context, message.getFileSize()));
        // shareType 0 is a send and any other value is treated as received, giving e.g. "发送给 X" or
        // "来自 X".
        holder.tvShareUser.setText((message.getShareType() == 0 ? "发送给 " : "来自 ") + message.getShareUser());
        holder.tvShareTime.setText(message.getShareTime());
        int schedule = message.getSchedule();
        // The bar is set from schedule directly, without scaling.
        holder.pbSchedule.setProgress(schedule);
        // Status 0 shows waiting, 1 shows the percentage, e.g. schedule 42 gives "42%", and any
        // other value, including 2, shows completed.
        switch (message.getShareStatus()) {
            case 0:
                holder.tvStatus.setText("等待中");
                break;
            case 1:
                holder.tvStatus.setText(schedule + "%");
                break;
            default:
                holder.tvStatus.setText("已完成");
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvShareUser;
        TextView tvShareTime;
        TextView tvStatus;
        ProgressBar pbSchedule;

        ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvShareUser = itemView.findViewById(R.id.tv_share_user);
            tvShareTime = itemView.findViewById(R.id.tv_share_time);
            tvStatus = itemView.findViewById(R.id.tv_status);
            pbSchedule = itemView.findViewById(R.id.pb_schedule);
        }
    }
}
