/*
 * Turns connection details into a QR bitmap and back. ConnectionInfo serialises its five fields to
 * a JSON string, generateConnectionQRCode draws that string, and parseConnectionInfo rebuilds a
 * ConnectionInfo from scanned text. The keys written in toJson and read in parseConnectionInfo
 * must match for a scan to round-trip.
 */
package com.jalbedor.wifidirect.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接二维码：生成与解析
 * 二维码内容即 ConnectionInfo.toJson()
 */
public class QRCodeUtils {

    /**
     * 二维码中携带的连接信息
     */
    public static class ConnectionInfo {
        public String deviceName;
        public String ipAddress;
        public int port;
        public String sessionId;
        /**
         * Not validated when parsing; a missing timestamp reads back as 0.
         */
        public long timestamp;

        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                // A null string value removes the key from the JSON instead of storing it, and
                // parseConnectionInfo then reads the absent key as null.
                json.put("deviceName", deviceName);
                json.put("ipAddress", ipAddress);
                json.put("port", port);
                json.put("sessionId", sessionId);
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    /**
     * 解析二维码内容；内容无效（非JSON、缺少设备名或地址、端口不在1-65535）时返回null，不抛异常
     */
    public static ConnectionInfo parseConnectionInfo(String content) {
        if (content == null || content.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content.trim());
            ConnectionInfo info = new ConnectionInfo();
            // isNull is checked first because optString would give the text "null" for a JSON null
            // and an empty string for a missing key.
            info.deviceName = json.isNull("deviceName") ? null : json.optString("deviceName");
            info.ipAddress = json.isNull("ipAddress") ? null : json.optString("ipAddress");
            // A missing or non-numeric port becomes -1, which the range check rejects.
            info.port = json.optInt("port", -1);
            info.sessionId = json.isNull("sessionId") ? null : json.optString("sessionId");
            info.timestamp = json.optLong("timestamp", 0);
            // Only name, address and port decide validity, while sessionId and timestamp may be
            // absent; for example a port of 0 or 70000 yields null.
            if (TextUtils.isEmpty(info.deviceName) || TextUtils.isEmpty(info.ipAddress)
                    || info.port <= 0 || info.port > 65535) {
                return null;
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 生成连接二维码
     */
    public static Bitmap generateConnectionQRCode(ConnectionInfo info, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 keeps non-ASCII device names intact, and level M error correction trades some
        // density for tolerance of partly damaged codes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        return new BarcodeEncoder().encodeBitmap(info.toJson(), BarcodeFormat.QR_CODE, size, size, hints);
    }
}
