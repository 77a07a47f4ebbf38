/*
 * Stand-in for the CSJ (Pangle CN) ad SDK entry com.bytedance.sdk.openadsdk.TTAdSdk. There are no
 * ads: every load of the TTAdNative it makes answers "no ad" through the listener's onError, on the
 * main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    /** The SDK's "no ad filled" code. */
    private static final int NO_AD = 20001;

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new NoAdNative();
        }
    };

    private TTAdSdk() {
    }

    public static void init(Context context) {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    private static final class NoAdNative implements TTAdNative {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void loadFeedAd(AdSlot adSlot, final FeedAdListener listener) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, "no ad");
                }
            });
        }

        @Override
        public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener, int timeoutMs) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, "no ad");
                }
            });
        }
    }
}
