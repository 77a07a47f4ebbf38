/*
 * Shows a VIP renewal reminder whose title and body switch between the expired and the
 * about-to-expire wording, based on the flag passed to the constructor. onCreate fills the views
 * first and then applies the window size and the non-cancelable settings. Only the two buttons
 * close the dialog, and each dismisses it before calling the optional listener.
 */
package com.syritec.kuaichuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.syritec.kuaichuan.R;

/**
 * VIP会员续期提醒对话框
 * 当VIP会员即将到期或已过期时显示
 */
public class VipRenewalReminderDialog extends Dialog {

    /**
     * Callbacks for the two buttons, "later" and "renew". Each runs after the dialog has already
     * been dismissed.
     */
    public interface OnDialogClickListener {
        /**
         * 以后再说按钮点击
         */
        void onLaterClick();
        
        /**
         * 续期按钮点击
         */
        void onRenewalClick();
    }

    private Context mContext;
    private OnDialogClickListener mListener;
    private String mExpireTime;
    private boolean mIsExpired;

    /**
     * The expire time is shown as given. A null or empty string hides the expire-time row. The
     * context is kept for measuring the screen width.
     */
    public VipRenewalReminderDialog(Context context, String expireTime, boolean isExpired) {
        super(context, R.style.dialog_style);
        this.mContext = context;
        this.mExpireTime = expireTime;
        this.mIsExpired = isExpired;
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_renewal_reminder);
        
        initView();
        // Window settings are applied after setContentView and initView, once the window has its
        // content.
        setDialogStyle();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        TextView tvExpireTime = findViewById(R.id.tv_expire_time);
        TextView tvClose = findViewById(R.id.tv_close);
        TextView tvRenewal = findViewById(R.id.tv_renewal);

        // 设置弹框内容
        if (mIsExpired) {
            // 会员已过期
            tvTitle.setText("会员已过期");
            tvContent.setText("您的会员已过期\n续费恢复所有特权");
        } else {
            // 会员即将到期
            tvTitle.setText("会员即将到期");
            tvContent.setText("您的会员即将到期\n续费享受更多特权");
        }

        // 设置到期时间
        if (!TextUtils.isEmpty(mExpireTime)) {
            // The string is displayed as passed, with no parsing or formatting of the date.
            tvExpireTime.setText("到期时间：" + mExpireTime);
        } else {
            tvExpireTime.setVisibility(android.view.View.GONE);
        }

        // 设置按钮点击事件
        tvClose.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Dismisses first, so a listener that opens another screen or dialog does so after
                // this one is gone.
                dismiss();
                if (mListener != null) {
                    mListener.onLaterClick();
                }
            }
        });

        tvRenewal.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onRenewalClick();
                }
            }
        });
    }

    private void setDialogStyle() {
        android.view.Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            // 85% of the screen width; on a 1080 px screen that is (int)(918.0) = 918 px.
            lp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        
        // 设置点击外部不可取消
        setCancelable(false);
        // Together with setCancelable(false), neither the back key nor an outside tap closes the
        // dialog, so the user must press one of the two buttons.
        setCanceledOnTouchOutside(false);
    }
}
