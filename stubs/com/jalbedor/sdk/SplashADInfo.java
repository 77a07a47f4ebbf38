/*
 * Stand-in for the maker's own ("SM") ad SDK class com.jalbedor.sdk.SplashADInfo: a cached splash ad.
 */
package com.jalbedor.sdk;

public class SplashADInfo {

    /** The ad image's local file. */
    public String picLocalPath;
}
