/*
 * Stand-in for the Kuaishou ad SDK interface com.kwad.sdk.api.KsLoadManager: the splash load.
 */
package com.kwad.sdk.api;

public interface KsLoadManager {

    void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener);

    interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }
}
