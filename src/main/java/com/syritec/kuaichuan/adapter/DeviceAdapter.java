/*
 * Binds the discovered devices to a RecyclerView, one row per UserInfo showing its alias, and
 * reports a tapped row to the registered OnItemClickListener. The adapter keeps its own copy of
 * the device list, so callers change what is shown through updateList, not by editing the list
 * they passed in.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表：每行一台设备的名称。
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(UserInfo info);
    }

    private final Context context;
    /**
     * Owned by the adapter; updateList copies entries into it, so later changes to the caller's
     * list do not appear until updateList is called again.
     */
    private final List<UserInfo> list = new ArrayList<>();
    private OnItemClickListener listener;

    public DeviceAdapter(Context context, List<UserInfo> list) {
        this.context = context;
        updateList(list);
    }

    public void updateList(List<UserInfo> infos) {
        list.clear();
        list.addAll(infos);
        // The whole list is redrawn, since no per-item change is tracked.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UserInfo info = list.get(position);
        holder.tvDeviceName.setText(info.getAlias());
        // The listener field is read when the row is tapped, not when it is bound, so a listener
        // set after binding still gets clicks; with no listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;

        ViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
        }
    }
}
