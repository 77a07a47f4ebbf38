/*
 * Resets per-launch SM ad state, here only the ADConstant.IS_SCREEN flag.
 */
package com.jalbedor.lib.ui.splash;

public class AdvertisingUtils {

    /**
     * Starts a launch's SM ad state afresh: no SM splash ad shown yet.
     */
    public static void initSmConfig() {
        ADConstant.IS_SCREEN = false;
    }
}
