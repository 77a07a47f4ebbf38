/*
 * Holds the context and data list shared by the ListView and GridView adapters, leaving only
 * getView to subclasses.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表/宫格适配器的公共部分：数据列表与刷新
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> list;

    public ListItemAdapter(Context ctx, List<T> list) {
        this.mContext = ctx;
        this.list = list;
    }

    public void updateList(List<T> list) {
        // The list reference is swapped, not copied, so the adapter shows whatever later happens
        // to that list object.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }
}
