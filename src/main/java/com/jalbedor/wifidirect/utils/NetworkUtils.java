/*
 * Supplies the device name shown to peers, taken from the hardware model string.
 */
package com.jalbedor.wifidirect.utils;

import android.os.Build;

/**
 * 网络相关工具
 */
public class NetworkUtils {

    /**
     * 本机设备名（二维码和连接页显示），取机型名，与 WiFi Direct 默认的设备名一致
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }
}
