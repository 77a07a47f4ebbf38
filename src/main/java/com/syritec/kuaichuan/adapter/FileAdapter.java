/*
 * Renders one row per FileInfo for the picture, video and document pages: name, size formatted for
 * display, and a check mark. Its ViewHolder is package-visible so MusicsAdapter can reuse the same
 * row layout and check logic.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.FileInfo;

import java.util.List;

/**
 * 图片、视频、文件页的列表：名称、大小、勾选状态
 */
public class FileAdapter extends ListItemAdapter<FileInfo> {
    public FileAdapter(Context ctx, List<FileInfo> list) {
        super(ctx, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, parent, false);
            // The holder is created with the view and stored as its tag; the else branch relies on
            // every recycled view having come from this branch.
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo fileInfo = list.get(position);
        holder.tvName.setText(fileInfo.getName());
        // Formatter.formatFileSize turns the byte count into a locale-aware string such as 1.5 MB
        // instead of raw bytes.
        holder.tvSize.setText(Formatter.formatFileSize(mContext, fileInfo.getSize()));
        holder.setCheck(fileInfo.isCheck());
        return convertView;
    }

    /**
     * item_file 的控件，歌曲列表也用它
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvSize;
        ImageView ivCheck;

        ViewHolder(View view) {
            tvName = view.findViewById(R.id.tv_name);
            tvSize = view.findViewById(R.id.tv_size);
            ivCheck = view.findViewById(R.id.iv_item_check);
        }

        /**
         * Both states are set explicitly so a recycled row never keeps the check of the file it
         * showed before.
         */
        void setCheck(boolean check) {
            if (check) {
                ivCheck.setImageResource(R.mipmap.check_select);
            } else {
                ivCheck.setImageDrawable(null);
            }
        }
    }
}
