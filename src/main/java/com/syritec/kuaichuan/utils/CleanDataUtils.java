/*
 * Measures and clears the app's internal and external cache directories. The size is the sum of
 * both directory lengths, which formatSize turns into B, KB, MB or GB with two decimals.
 */
package com.syritec.kuaichuan.utils;

import android.content.Context;

import com.blankj.utilcode.util.FileUtils;

import java.util.Locale;

/**
 * 应用缓存（内部缓存目录和外部缓存目录）的大小与清理
 */
public class CleanDataUtils {

    /**
     * 缓存总大小，如 "0B"、"12.50KB"、"3.20MB"
     */
    public static String getTotalCacheSize(Context context) {
        long size = FileUtils.getLength(context.getCacheDir()) + FileUtils.getLength(context.getExternalCacheDir());
        return formatSize(size);
    }

    /**
     * 删除两个缓存目录里的全部内容（目录本身保留）
     */
    public static void clearAllCache(Context context) {
        FileUtils.deleteAllInDir(context.getCacheDir());
        FileUtils.deleteAllInDir(context.getExternalCacheDir());
    }

    /**
     * Each unit starts at 1024 of the one below. For example, 1023 stays "1023B" and 1536 gives
     * "1.50KB". Locale.US keeps the decimal separator a dot on every device.
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
