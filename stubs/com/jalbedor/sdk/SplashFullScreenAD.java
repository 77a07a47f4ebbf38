/*
 * Stand-in for the maker's own ("SM") ad SDK class com.jalbedor.sdk.SplashFullScreenAD. No splash ad
 * is ever cached, so getSplashAD answers null.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.view.View;

public class SplashFullScreenAD {

    public SplashFullScreenAD(Context context) {
    }

    public SplashADInfo getSplashAD(String slot) {
        return null;
    }

    public void sendSplashADShowLog(SplashADInfo ad, View container) {
    }

    public void clickSplashAD(SplashADInfo ad, String[] coords) {
    }
}
