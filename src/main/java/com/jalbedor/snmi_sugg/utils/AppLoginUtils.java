package com.jalbedor.snmi_sugg.utils;

import android.content.Context;

import com.blankj.utilcode.util.AppUtils;
import com.jalbedor.login.ui.utils.AppUtilsDevices;

/**
 * Facts about the host app and the device sent with feedback requests.
 */
public class AppLoginUtils {

    public static String getAppName(Context context) {
        return AppUtils.getAppName(context.getPackageName());
    }

    public static String getVersionName(Context context) {
        return AppUtils.getAppVersionName(context.getPackageName());
    }

    public static int getVersionCode(Context context) {
        return AppUtils.getAppVersionCode(context.getPackageName());
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAndroidId(Context context) {
        return AppUtilsDevices.getAndroidId(context);
    }
}
