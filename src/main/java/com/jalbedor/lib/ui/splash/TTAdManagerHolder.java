/*
 * Call init before get. init hands the SDK the application context, so no activity is passed to
 * it.
 */
package com.jalbedor.lib.ui.splash;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Holds the CSJ ad SDK: init, then get its manager.
 */
public class TTAdManagerHolder {

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        TTAdSdk.init(context.getApplicationContext());
    }
}
