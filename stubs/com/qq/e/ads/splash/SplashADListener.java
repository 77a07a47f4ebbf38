/*
 * Stand-in for the GDT (Tencent) ad SDK interface com.qq.e.ads.splash.SplashADListener.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {

    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADLoaded(long expireTimestamp);

    void onADTick(long millisUntilFinished);

    void onADExposure();
}
