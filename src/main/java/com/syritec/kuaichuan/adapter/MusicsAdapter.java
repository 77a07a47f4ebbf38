package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.MusicInfo;

import java.util.List;

/**
 * 某位歌手的歌曲列表
 */
public class MusicsAdapter extends BaseAdapter {
    private Context mContext;
    private List<MusicInfo> list;

    public MusicsAdapter(Context ctx, List<MusicInfo> list) {
        this.mContext = ctx;
        this.list = list;
    }

    public void updateList(List<MusicInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public MusicInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, parent, false);
            holder = new FileAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FileAdapter.ViewHolder) convertView.getTag();
        }
        MusicInfo musicInfo = list.get(position);
        holder.tvName.setText(musicInfo.getTitle());
        holder.tvSize.setText(Formatter.formatFileSize(mContext, musicInfo.getSize()));
        holder.setCheck(musicInfo.isCheck());
        return convertView;
    }
}
