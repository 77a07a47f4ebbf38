/*
 * Supplies the image page of the shared file list: it gives the page title, asks FileManager for
 * images, and returns a fixed report event string to FileListFragment.
 */
package com.syritec.kuaichuan.fragment;

import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.utils.FileManager;

import java.util.List;

/**
 * 图片列表
 */
public class ImagesFragment extends FileListFragment {

    public ImagesFragment() {
    }

    /**
     * connectType is passed straight to FileListFragment; HomeFragment always passes 0.
     */
    public ImagesFragment(int connectType) {
        super(connectType);
    }

    @Override
    protected String getTitle() {
        return "图片";
    }

    @Override
    protected List<FileInfo> loadFiles(FileManager fileManager) {
        return fileManager.getImages();
    }

    @Override
    protected String getReportEvent() {
        return "shanchuan_image_transfer";
    }
}
