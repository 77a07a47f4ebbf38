/*
 * Two static checks: isAdFree reads the stored "is_open_ad" flag, and isOverAuditTime compares the
 * device clock with a given end time.
 */
package com.jalbedor.lib.ad;

import com.blankj.utilcode.util.SPStaticUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 广告总开关
 */
public class AdManager {

    /**
     * 免广告：广告配置（启动页写入的 is_open_ad）未开启广告时为 true
     */
    public static boolean isAdFree() {
        // With no stored flag the read gives false, so the app counts as ad-free until the flag is
        // written true.
        return !SPStaticUtils.getBoolean("is_open_ad", false);
    }

    /**
     * 设备时间是否已过审核期，dateTime 格式如 "2025年11月19日14时"。无法解析时按审核期内处理。
     */
    public static boolean isOverAuditTime(String dateTime) {
        try {
            Date end = new SimpleDateFormat("yyyy年MM月dd日HH时", Locale.CHINA).parse(dateTime);
            // Strictly after: at the parsed hour itself the result is still false.
            return new Date().after(end);
        } catch (ParseException e) {
            return false;
        }
    }
}
