/*
 * Describes a selectable file or contact by name, path and size; the check flag is its only
 * mutable state and is toggled by the list pages.
 */
package com.syritec.kuaichuan.bean;

import java.io.Serializable;

/**
 * 一个文件（图片、视频、文档）或一个联系人（name 为姓名，path 为号码）
 */
public class FileInfo implements Serializable {
    private String name;
    private String path;
    private long size;
    /**
     * Starts false; set by single-row taps and by select-all.
     */
    private boolean check;

    public FileInfo(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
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
