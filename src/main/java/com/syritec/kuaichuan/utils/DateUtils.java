/*
 * Formats the current time with a new SimpleDateFormat per call, since that class is not
 * thread-safe to share.
 */
package com.syritec.kuaichuan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getStringDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
