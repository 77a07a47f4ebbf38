/*
 * Supplies the video page of the shared file list: it gives the page title, asks FileManager for
 * videos, and returns a fixed report event string to FileListFragment.
 */
package com.syritec.kuaichuan.fragment;

import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.utils.FileManager;

import java.util.List;

/**
 * 视频列表
 */
public class VideosFragment extends FileListFragment {

    public VideosFragment() {
    }

    /**
     * connectType is passed straight to FileListFragment; HomeFragment always passes 0.
     */
    public VideosFragment(int connectType) {
        super(connectType);
    }

    @Override
    protected String getTitle() {
        return "视频";
    }

    @Override
    protected List<FileInfo> loadFiles(FileManager fileManager) {
        return fileManager.getVideos();
    }

    @Override
    protected String getReportEvent() {
        return "shanchuan_video_transfer";
    }
}
