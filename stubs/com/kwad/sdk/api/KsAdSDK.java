/*
 * Stand-in for the Kuaishou ad SDK entry com.kwad.sdk.api.KsAdSDK. There are no ads: every load of
 * its KsLoadManager answers "no ad" through the listener's onError, on the main thread.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class KsAdSDK {

    /** The SDK's "no ad filled" code. */
    private static final int NO_AD = 40003;

    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager() {
        @Override
        public void loadSplashScreenAd(KsScene scene, final SplashScreenAdListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, "no ad");
                }
            });
        }
    };

    private KsAdSDK() {
    }

    public static void init(Context context) {
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
