/*
 * Stand-in for the GDT (Tencent) ad SDK class com.qq.e.ads.splash.SplashAD. There are no ads:
 * fetchAndShowIn answers onNoAD on the main thread, from whatever thread it is called.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.Map;

public class SplashAD {

    /** The SDK's "no ad filled" code. */
    private static final int NO_AD = 5004;

    private final SplashADListener listener;

    /**
     * Keeps only the listener; the SDK uses posId and fetchDelay to request the ad.
     */
    public SplashAD(Activity activity, View skipContainer, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad"));
            }
        });
    }

    public Map<String, Object> getExt() {
        return Collections.emptyMap();
    }
}
