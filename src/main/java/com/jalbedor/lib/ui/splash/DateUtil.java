/*
 * Formats the current time with a caller-given pattern; FORMAT_TYPE_DATE2, for example, gives
 * eight digits: year, then month, then day.
 */
package com.jalbedor.lib.ui.splash;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** Date only, e.g. 20260315. */
    public static final String FORMAT_TYPE_DATE2 = "yyyyMMdd";

    public static String getCurrentDateStr(String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }
}
