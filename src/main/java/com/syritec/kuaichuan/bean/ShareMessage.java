/*
 * Plain mutable holder for one transfer record, filled from and written back to the database by
 * DBManager and rendered by TransferAdapter. Its fields map one to one onto the table columns, and
 * the int codes for type and status are interpreted by those callers.
 */
package com.syritec.kuaichuan.bean;

/**
 * 一条传输记录（数据库的一行）。shareType 0 发送、1 接收；shareStatus 0 等待、1 传输中、2 完成；
 * schedule 为进度百分比（联系人为 1000）。也用作关闭分享页的 EventBus 事件。
 */
public class ShareMessage {
    /**
     * Boxed so it can be null before an id is assigned; DBManager uses it as the row key.
     */
    private Long id;
    private String fileName;
    private String filePath;
    private long fileSize;
    private String shareUser;
    private int shareStatus;
    /**
     * Kept and shown as text, with no parsing here.
     */
    private String shareTime;
    private int schedule;
    private int shareType;
    /**
     * "linkman" marks a contact record, whose filePath holds the number.
     */
    private String fileType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getShareUser() {
        return shareUser;
    }

    public void setShareUser(String shareUser) {
        this.shareUser = shareUser;
    }

    public int getShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(int shareStatus) {
        this.shareStatus = shareStatus;
    }

    public String getShareTime() {
        return shareTime;
    }

    public void setShareTime(String shareTime) {
        this.shareTime = shareTime;
    }

    public int getSchedule() {
        return schedule;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
