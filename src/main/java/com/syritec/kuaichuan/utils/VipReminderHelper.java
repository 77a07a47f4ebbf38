package com.syritec.kuaichuan.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.activity.MemberVipActivity;
import com.syritec.kuaichuan.dialog.VipRenewalReminderDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 会员到期提醒：保存的会员到期时间已过或临近时弹出续费提醒
 */
public class VipReminderHelper {

    /** 距到期不足这么多天时提醒 */
    private static final long NEAR_DAYS = 7;

    public static void showReminderDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String expireTime = SharedPUtils.getVipExpire(activity);
        if (TextUtils.isEmpty(expireTime)) {
            return;
        }
        Date expire;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            format.setLenient(false);
            expire = format.parse(expireTime);
        } catch (ParseException e) {
            return;
        }
        long left = expire.getTime() - System.currentTimeMillis();
        if (left > NEAR_DAYS * 24 * 60 * 60 * 1000) {
            return;
        }
        VipRenewalReminderDialog dialog = new VipRenewalReminderDialog(activity, expireTime, left <= 0);
        dialog.setOnDialogClickListener(new VipRenewalReminderDialog.OnDialogClickListener() {
            @Override
            public void onLaterClick() {
            }

            @Override
            public void onRenewalClick() {
                Intent intent = new Intent(activity, MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }
}
