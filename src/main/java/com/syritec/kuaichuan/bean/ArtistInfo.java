/*
 * Represents either an artist with a mutable song list or, when isFeedAd is true, a feed ad row
 * that holds only the ad object.
 */
package com.syritec.kuaichuan.bean;

import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌手及其歌曲；isFeedAd 为 true 时是插在歌手列表中的信息流广告行
 */
public class ArtistInfo {
    /**
     * Public and read directly by ArtistsAdapter to pick the row type and whether the row is
     * clickable.
     */
    public boolean isFeedAd;
    private TTFeedAd ttFeedAd;
    private String artistName = "";
    // 广告行也是空列表，点击时不会出错
    private List<MusicInfo> musicInfos = new ArrayList<>();

    public ArtistInfo(String artistName) {
        this.artistName = artistName;
    }

    /**
     * Ad rows keep the default empty name and empty song list.
     */
    public ArtistInfo(boolean isFeedAd, TTFeedAd ttFeedAd) {
        this.isFeedAd = isFeedAd;
        this.ttFeedAd = ttFeedAd;
    }

    public TTFeedAd getTtFeedAd() {
        return ttFeedAd;
    }

    public String getArtistName() {
        return artistName;
    }

    public List<MusicInfo> getMusicInfos() {
        return musicInfos;
    }
}
