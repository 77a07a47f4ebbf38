/*
 * Reads the device model straight from Build.MODEL.
 */
package com.syritec.kuaichuan.utils;

import android.os.Build;

public class DeviceUtil {

    /**
     * 手机型号，用作局域网内的设备名称
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
