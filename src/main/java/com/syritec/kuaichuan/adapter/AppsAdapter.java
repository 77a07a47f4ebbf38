/*
 * Fills each grid cell of the app list with an app's icon, name and a check mark, reading from the
 * AppInfo list held by ListItemAdapter. The check mark mirrors AppInfo.isCheck, so a selection is
 * changed by setting the bean's flag and then refreshing the adapter.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.AppInfo;

import java.util.List;

/**
 * 应用宫格：图标、名称、勾选状态
 */
public class AppsAdapter extends ListItemAdapter<AppInfo> {
    public AppsAdapter(Context ctx, List<AppInfo> list) {
        super(ctx, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already carries its ViewHolder as its tag, so the three findViewById
        // lookups run only once per inflated cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = convertView.findViewById(R.id.iv_icon);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.ivCheck = convertView.findViewById(R.id.iv_item_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppInfo appInfo = list.get(position);
        holder.ivIcon.setImageDrawable(appInfo.getIcon());
        holder.tvName.setText(appInfo.getAppName());
        if (appInfo.isCheck()) {
            holder.ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            // The drawable is cleared explicitly because a recycled cell may still show the check
            // of the app it displayed before.
            holder.ivCheck.setImageDrawable(null);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        ImageView ivCheck;
    }
}
