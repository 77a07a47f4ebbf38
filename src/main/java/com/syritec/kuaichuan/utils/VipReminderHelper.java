/*
 * Shows a renewal dialog when the stored VIP expiry time has passed or is within NEAR_DAYS days.
 * In every other case nothing is shown, including a finishing activity or an expiry that can't be
 * parsed.
 */
package com.syritec.kuaichuan.utils;

import android.app.Activity;

import com.blankj.utilcode.util.TimeUtils;
import com.jalbedor.lib.utils.HelpUtils;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.dialog.VipRenewalReminderDialog;

/**
 * 会员到期提醒：保存的会员到期时间已过或临近时弹出续费提醒
 */
public class VipReminderHelper {

    /** 距到期不足这么多天时提醒 */
    private static final long NEAR_DAYS = 7;

    public static void showReminderDialog(final Activity activity) {
        // No dialog is attached to an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        String expireTime = SharedPUtils.getVipExpire(activity);
        // yyyy-MM-dd HH:mm:ss; -1 when empty or unparsable
        long expire = TimeUtils.string2Millis(expireTime);
        if (expire < 0) {
            return;
        }
        long left = expire - System.currentTimeMillis();
        // Seven days is 604,800,000 ms, computed in long because NEAR_DAYS is long. For example, 3
        // days left shows the dialog and 8 days does not.
        if (left > NEAR_DAYS * 24 * 60 * 60 * 1000) {
            return;
        }
        // The last argument tells the dialog whether the membership has already run out, meaning
        // no time is left.
        VipRenewalReminderDialog dialog = new VipRenewalReminderDialog(activity, expireTime, left <= 0);
        dialog.setOnDialogClickListener(new VipRenewalReminderDialog.OnDialogClickListener() {
            // Later does nothing here; only renewal acts, through HelpUtils.onVipClick.
            @Override
            public void onLaterClick() {
            }

            @Override
            public void onRenewalClick() {
                HelpUtils.onVipClick(activity);
            }
        });
        dialog.show();
    }
}
