/*
 * Lets ad code ask any implementing page for its name and whether ads may show.
 */
package com.jalbedor.baselibrary.activity;

/**
 * A page that tells the ad plumbing its name and whether it may show ads.
 */
public interface SmBaseActivity {

    String getName();

    boolean isOpenAd();
}
