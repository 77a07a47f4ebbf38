/*
 * Stand-in for the CSJ (Pangle CN) ad SDK interface com.bytedance.sdk.openadsdk.TTAdManager,
 * obtained from TTAdSdk.getAdManager().
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
