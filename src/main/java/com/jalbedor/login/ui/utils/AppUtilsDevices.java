package com.jalbedor.login.ui.utils;

import android.content.Context;

import com.blankj.utilcode.util.DeviceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 设备标识与账号时间（服务端格式 yyyy-MM-dd HH:mm:ss）的判断
 */
public class AppUtilsDevices {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** 到期时间距今超过这么多年，按终身会员处理 */
    private static final int LIFETIME_YEARS = 10;

    public static String getAndroidId(Context context) {
        return DeviceUtils.getAndroidID();
    }

    /**
     * 时间是否已过（token 或会员已到期）。无法解析的时间按已过处理。
     */
    public static boolean DateTimeSP(String dateTime) {
        Date date = parse(dateTime);
        return date == null || !date.after(new Date());
    }

    /**
     * 到期时间是否远到按终身会员处理
     */
    public static boolean DateTimeSPYear(String dateTime) {
        Date date = parse(dateTime);
        if (date == null) {
            return false;
        }
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, LIFETIME_YEARS);
        return date.after(limit.getTime());
    }

    private static Date parse(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.CHINA);
            format.setLenient(false);
            return format.parse(dateTime.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
