/*
 * Reuses FileInfo unchanged, with the song title stored as the name.
 */
package com.syritec.kuaichuan.bean;

/**
 * 一首歌曲（name 为歌名）
 */
public class MusicInfo extends FileInfo {

    public MusicInfo(String title, String path, long size) {
        super(title, path, size);
    }
}
