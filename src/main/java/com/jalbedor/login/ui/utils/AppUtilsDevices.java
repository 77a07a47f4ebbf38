/*
 * Static helpers that wrap DeviceUtils for the Android ID and compare server time strings with the
 * device clock through TimeUtils.string2Millis.
 */
package com.jalbedor.login.ui.utils;

import android.content.Context;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.util.Calendar;

/**
 * 设备标识与账号时间（服务端格式 yyyy-MM-dd HH:mm:ss）的判断
 */
public class AppUtilsDevices {

    /** 到期时间距今超过这么多年，按终身会员处理 */
    private static final int LIFETIME_YEARS = 10;

    public static String getAndroidId(Context context) {
        return DeviceUtils.getAndroidID();
    }

    /**
     * 时间是否已过（token 或会员已到期）。无法解析的时间（string2Millis 得 -1）按已过处理。
     */
    public static boolean DateTimeSP(String dateTime) {
        // A time equal to now already counts as passed.
        return TimeUtils.string2Millis(dateTime) <= System.currentTimeMillis();
    }

    /**
     * 到期时间是否远到按终身会员处理
     */
    public static boolean DateTimeSPYear(String dateTime) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, LIFETIME_YEARS);
        // Example: the limit is now plus ten years, so an expiry twenty years out returns true and
        // one five years out returns false. An unparseable time gives -1 and returns false.
        return TimeUtils.string2Millis(dateTime) > limit.getTimeInMillis();
    }
}
