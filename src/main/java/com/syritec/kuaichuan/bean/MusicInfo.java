package com.syritec.kuaichuan.bean;

/**
 * 一首歌曲
 */
public class MusicInfo {
    private String title;
    private String path;
    private long size;
    private boolean check;

    public MusicInfo(String title, String path, long size) {
        this.title = title;
        this.path = path;
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
