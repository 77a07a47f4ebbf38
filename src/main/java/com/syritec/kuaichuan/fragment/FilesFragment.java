/*
 * Supplies the document page of the shared file list: it gives the page title, asks FileManager
 * for documents, and returns a fixed report event string to FileListFragment.
 */
package com.syritec.kuaichuan.fragment;

import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.utils.FileManager;

import java.util.List;

/**
 * 文件列表
 */
public class FilesFragment extends FileListFragment {

    public FilesFragment() {
    }

    /**
     * connectType is passed straight to FileListFragment; HomeFragment always passes 0.
     */
    public FilesFragment(int connectType) {
        super(connectType);
    }

    @Override
    protected String getTitle() {
        return "文件";
    }

    @Override
    protected List<FileInfo> loadFiles(FileManager fileManager) {
        return fileManager.getDocuments();
    }

    @Override
    protected String getReportEvent() {
        return "shanchuan_file_transfer";
    }
}
