/*
 * A single entry point to the VIP page, shared by several buttons.
 */
package com.jalbedor.lib.utils;

import android.content.Context;
import android.content.Intent;

import com.syritec.kuaichuan.activity.MemberVipActivity;

public class HelpUtils {

    /**
     * Opens the VIP page (the splash's "免广告" button, the renewal reminder's "续费").
     */
    public static void onVipClick(Context context) {
        Intent intent = new Intent(context, MemberVipActivity.class);
        // UserLoginActivity sends the same "kfNumber" value when it opens the VIP page after
        // login.
        intent.putExtra("kfNumber", "kefusj0");
        context.startActivity(intent);
    }
}
