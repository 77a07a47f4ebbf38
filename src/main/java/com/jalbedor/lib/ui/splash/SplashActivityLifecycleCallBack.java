/*
 * A static switch plus a register hook that takes the Application and changes no state, so calling
 * it any number of times has no effect.
 */
package com.jalbedor.lib.ui.splash;

import android.app.Application;

/**
 * The splash's hook for a splash ad on the app's return from the background. The ad networks of
 * this build never fill, so there is no such ad to show: register has nothing to follow, and
 * calling it again on every splash start changes nothing.
 */
public class SplashActivityLifecycleCallBack {

    /** Whether the splash wants the app's foreground and background changes followed. */
    public static boolean useForegroundBackground = true;

    public static void register(Application application) {
    }
}
