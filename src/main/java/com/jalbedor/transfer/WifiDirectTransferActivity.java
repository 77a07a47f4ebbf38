package com.jalbedor.transfer;

import com.syritec.kuaichuan.activity.WiFiDirectActivity;

/**
 * 测试菜单里的“WiFi直连”入口，即附近的手机页面
 */
public class WifiDirectTransferActivity extends WiFiDirectActivity {
}
