/*
 * Supplies the two overrides of SplashBaseActivity. initSDK initializes three ad SDKs with this
 * activity and then fetches the app switch config. gotoMain opens MainActivity.
 */
package com.syritec.kuaichuan.start;

import android.content.Intent;

import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.kwad.sdk.api.KsAdSDK;
import com.qq.e.comm.managers.GDTAdSdk;
import com.syritec.kuaichuan.activity.MainActivity;

/**
 * The launcher: privacy consent, ad configuration, then the main page.
 */
public class SplashActivity extends SplashBaseActivity {

    @Override
    protected void gotoMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void initSDK() {
        TTAdManagerHolder.init(this);
        GDTAdSdk.init(this, ADConstant.GDT_APPID);
        KsAdSDK.init(this);
        getAppSwitchConfig(this);
    }
}
