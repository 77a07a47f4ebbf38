/*
 * Stand-in for the maker's own ("SM") ad SDK entry com.jalbedor.sdk.Ad. There are no ads: configuring,
 * clearing and preparing the next splash do nothing.
 */
package com.jalbedor.sdk;

import android.app.Activity;
import android.content.Context;

public final class Ad {

    private Ad() {
    }

    public static void configAD(Activity activity) {
    }

    public static void clear(Context context) {
    }

    public static void prepareSplashAd(Context context, String appId, String slot) {
    }
}
