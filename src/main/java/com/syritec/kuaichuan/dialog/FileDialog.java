/*
 * Asks the user whether to accept files from a sender and reports the answer through FileListener.
 * setInfo may come before or after the dialog's view exists: showInfo writes the text only once
 * tvContent is found, and onCreate calls it again so values set earlier still appear.
 */
package com.syritec.kuaichuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.syritec.kuaichuan.R;

/**
 * “是否接收来自 X 的 N 个文件？”
 */
public class FileDialog extends Dialog {
    private String senderName;
    private int fileCount;
    private FileListener listener;
    private TextView tvContent;

    public FileDialog(Context context) {
        super(context, R.style.dialog_style);
    }

    public void setInfo(String senderName, int fileCount, FileListener listener) {
        this.senderName = senderName;
        this.fileCount = fileCount;
        this.listener = listener;
        showInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file);
        // Not cancelable, so the back key or an outside tap cannot close it without one of the two
        // choices.
        setCancelable(false);
        tvContent = findViewById(R.id.tv_content);
        showInfo();
        findViewById(R.id.tv_affirm).setOnClickListener(v -> {
            // The dialog closes before the listener runs; with no listener the button only closes
            // it.
            dismiss();
            if (listener != null) {
                listener.setFileAffirm();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.setFileCancel();
            }
        });
    }

    private void showInfo() {
        // tvContent is null until onCreate, so a setInfo call before the dialog is shown only
        // stores the values.
        if (tvContent != null) {
            tvContent.setText("是否接收来自 " + senderName + " 的 " + fileCount + " 个文件？");
        }
    }
}
