package com.syritec.kuaichuan.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.login.ui.utils.SharedPUtils;

import java.util.List;

/**
 * 页面底部的横幅广告
 */
public class AdUtils {

    /**
     * 在 container 中加载横幅广告，closeBtn 关闭它。VIP 或免广告时不展示。
     */
    public static void showBannerAd(final Activity activity, String pageName, final FrameLayout container, final ImageView closeBtn) {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(container, closeBtn);
            }
        });
        if (SharedPUtils.getIsVip(activity) || AdManager.isAdFree()) {
            hide(container, closeBtn);
            return;
        }
        int width = ScreenUtils.getScreenWidth();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ADConstant.CSJ_FEED_ID)
                .setExpressViewAcceptedSize(width, 0)
                .setAdCount(1)
                .build();
        TTAdNative adNative = TTAdManagerHolder.get().createAdNative(activity);
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                hide(container, closeBtn);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    hide(container, closeBtn);
                    return;
                }
                TTFeedAd ad = ads.get(0);
                ad.setExpressRenderListener(new MediationExpressRenderListener() {
                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        hide(container, closeBtn);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        container.removeAllViews();
                        container.addView(view);
                        container.setVisibility(View.VISIBLE);
                        closeBtn.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onAdShow() {
                    }
                });
                ad.render();
            }
        });
    }

    private static void hide(FrameLayout container, ImageView closeBtn) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
    }
}
