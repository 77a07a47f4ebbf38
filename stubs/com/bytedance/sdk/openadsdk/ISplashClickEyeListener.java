/*
 * Stand-in for the CSJ (Pangle CN) ad SDK interface com.bytedance.sdk.openadsdk.ISplashClickEyeListener.
 */
package com.bytedance.sdk.openadsdk;

public interface ISplashClickEyeListener {

    boolean isSupportSplashClickEye(boolean isSupport);

    void onSplashClickEyeAnimationStart();

    void onSplashClickEyeAnimationFinish();
}
