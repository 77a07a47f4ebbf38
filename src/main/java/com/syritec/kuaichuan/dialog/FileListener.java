/*
 * Callbacks for the two buttons of the incoming-file dialog: accept or decline.
 */
package com.syritec.kuaichuan.dialog;

/**
 * 接收文件弹窗的选择
 */
public interface FileListener {
    void setFileAffirm();

    void setFileCancel();
}
