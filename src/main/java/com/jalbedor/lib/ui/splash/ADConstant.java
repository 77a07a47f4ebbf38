/*
 * Mutable static settings read by the splash and ad code: network and slot ids, the splash's
 * second-button mode and text, test switches and the interstitial intervals. As plain statics, a
 * change made at run time is seen by every later reader in the process.
 */
package com.jalbedor.lib.ui.splash;

/**
 * Ad configuration of the app: network ids and slot ids, and how the splash behaves.
 */
public class ADConstant {

    /** Ads may show on the very first launch. */
    public static boolean AD_SPLASH_FIRST_SHOW = true;
    public static boolean IS_NEWUSER = false;

    /** What the splash's second button does. */
    public static final int STARTACTION_TYPE_AD = 0;
    public static final int STARTACTION_TYPE_TASK = 1;
    public static final int STARTACTION_TYPE_FULI = 2;
    public static final int STARTACTION_TYPE_CUSTOM = 3;
    public static final int STARTACTION_TYPE_NO_AD = 4;
    /**
     * Holds one of the five STARTACTION_TYPE_ values; the default 0 is the ad mode.
     */
    public static int startActionType = STARTACTION_TYPE_AD;
    /** Button text for STARTACTION_TYPE_CUSTOM. */
    public static String startActionString = "";

    /**
     * The ids are kept as strings, except KS_SPLASH_POSID, which is a long.
     */
    public static String GDT_APPID = "1200000000";
    public static String GDT_POSID = "9000000000000000";
    public static String CSJ_CODEID = "887000000";
    public static String CSJ_FEED_ID = "950000000";
    public static String SM_APPID = "kuaichuan";
    public static String START_SCREEN = "start_screen";
    public static String TENCENT_GAME_APPID = "";
    public static String BD_CODEID = "";
    public static long KS_SPLASH_POSID = 0;

    /** Whether the SM splash ad was shown on this launch. */
    public static boolean IS_SCREEN = false;
    /** A network id above 0 forces every splash slot to that network. */
    public static int ad_type_test = 0;
    /** Queues no splash network at all. */
    public static boolean ad_type_no_ad = false;

    /** Seconds between two interstitials after the review period. */
    public static int AD_MIN_DURATION = 60;
    /** Seconds between two interstitials during the review period. */
    public static int AD_AUDITING_DURATION = 600;
}
