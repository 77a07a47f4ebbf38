/*
 * Shows the artist list, where some rows are feed ads instead of artists, and ArtistInfo.isFeedAd
 * decides which of two row layouts each position uses. getItemViewType and getViewTypeCount keep
 * the list from handing an artist row's recycled view to an ad row or the reverse.
 * areAllItemsEnabled and isEnabled together stop ad rows from firing list item clicks.
 */
package com.syritec.kuaichuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.bean.ArtistInfo;

import java.util.List;

/**
 * 歌手列表，其中夹有信息流广告行（ArtistInfo.isFeedAd）
 */
public class ArtistsAdapter extends ListItemAdapter<ArtistInfo> {
    private static final int TYPE_ARTIST = 0;
    private static final int TYPE_AD = 1;

    public ArtistsAdapter(Context ctx, List<ArtistInfo> list) {
        super(ctx, list);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, here TYPE_ARTIST
        // and TYPE_AD.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isFeedAd ? TYPE_AD : TYPE_ARTIST;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is how ad rows are
        // excluded from clicks.
        return false;
    }

    /**
     * 广告行不作为列表项点击（点击交给广告自身的视图）
     */
    @Override
    public boolean isEnabled(int position) {
        return !list.get(position).isFeedAd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArtistInfo artistInfo = list.get(position);
        if (artistInfo.isFeedAd) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_artist_ad, parent, false);
            }
            FrameLayout flFeedAd = convertView.findViewById(R.id.fl_feed_ad);
            // The container may still hold the ad view from the row it showed earlier, so it is
            // emptied before the current ad is attached.
            flFeedAd.removeAllViews();
            TTFeedAd ad = artistInfo.getTtFeedAd();
            View adView = ad == null ? null : ad.getAdView();
            if (adView != null) {
                // A view can have only one parent, so an ad view still attached to another row's
                // container is detached first; otherwise addView would throw.
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                flFeedAd.addView(adView);
            }
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_artist, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.tv_name);
        TextView tvCount = convertView.findViewById(R.id.tv_size);
        tvName.setText(artistInfo.getArtistName());
        // The count is the size of the artist's song list, e.g. 12 songs show as "12首".
        tvCount.setText(artistInfo.getMusicInfos().size() + "首");
        return convertView;
    }
}
