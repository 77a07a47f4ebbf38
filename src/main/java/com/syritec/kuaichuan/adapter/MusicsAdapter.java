/*
 * Lists one artist's songs with the same row layout, holder and check mark as FileAdapter, reading
 * name and size from each MusicInfo.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.MusicInfo;

import java.util.List;

/**
 * 某位歌手的歌曲列表
 */
public class MusicsAdapter extends ListItemAdapter<MusicInfo> {
    public MusicsAdapter(Context ctx, List<MusicInfo> list) {
        super(ctx, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // FileAdapter.ViewHolder is reused because this adapter also inflates item_file, so a
        // recycled row's tag is always that holder type.
        FileAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, parent, false);
            holder = new FileAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FileAdapter.ViewHolder) convertView.getTag();
        }
        MusicInfo musicInfo = list.get(position);
        holder.tvName.setText(musicInfo.getName());
        holder.tvSize.setText(Formatter.formatFileSize(mContext, musicInfo.getSize()));
        // setCheck clears the mark when unchecked, so a recycled row does not keep a previous
        // song's selection.
        holder.setCheck(musicInfo.isCheck());
        return convertView;
    }
}
