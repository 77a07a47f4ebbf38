/*
 * Holds one installed app's label, APK path and icon for the app grid, plus a selection flag that
 * the adapter shows as a check mark.
 */
package com.syritec.kuaichuan.bean;

import android.graphics.drawable.Drawable;

/**
 * 已安装的应用
 */
public class AppInfo {
    private String appName;
    // APK 文件路径
    private String filePath;
    private Drawable icon;
    /**
     * The only field that changes after construction; it starts false.
     */
    private boolean check;

    public AppInfo(String appName, String filePath, Drawable icon) {
        this.appName = appName;
        this.filePath = filePath;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
