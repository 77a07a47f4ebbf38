package com.jalbedor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syritec.kuaichuan.activity.MemberVipActivity;

public class HelpUtils {

    /**
     * Opens the VIP page (the splash's "免广告" button).
     */
    public static void onVipClick(Context context) {
        Intent intent = new Intent(context, MemberVipActivity.class);
        intent.putExtra("kfNumber", "kefusj0");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
