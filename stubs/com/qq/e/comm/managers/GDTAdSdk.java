/*
 * Stand-in for the GDT (Tencent) ad SDK entry com.qq.e.comm.managers.GDTAdSdk: initialising it
 * does nothing, as there are no ads.
 */
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {

    private GDTAdSdk() {
    }

    public static void init(Context context, String appId) {
    }
}
