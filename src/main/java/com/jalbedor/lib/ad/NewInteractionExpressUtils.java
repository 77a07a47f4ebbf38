/*
 * Shows interstitial-style ads by loading one template feed ad through the ad SDK, rendering it,
 * and wrapping the rendered view in a plain Dialog. showExpressAdByDay applies the guards and the
 * interval, loadFeedAd loads and renders and answers through OnFeedAdListener. show displays the
 * dialog and stores its time under KEY_LAST_SHOW, which the next call reads.
 */
package com.jalbedor.lib.ad;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;

import java.util.List;

/**
 * 插屏广告（模板信息流渲染后以弹窗展示），带展示间隔限制
 */
public class NewInteractionExpressUtils {

    private static final String KEY_LAST_SHOW = "InterstitialLastShow";

    public interface OnFeedAdListener {
        /** view 为 null 表示没有广告 */
        void onFeedAd(View view);
    }

    /**
     * 距上次展示不足 duration 秒时不展示；广告配置中没有插屏（SP "InterstitialData"）时不展示。
     */
    public static void showExpressAdByDay(final Activity activity, long duration) {
        // A finishing activity cannot host a dialog, so nothing is loaded.
        if (activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("InterstitialData"))) {
            return;
        }
        long last = SPUtils.getInstance().getLong(KEY_LAST_SHOW, 0);
        // duration is in seconds and is compared in milliseconds: with duration 60 and a last show
        // at 10:00:00, calls before 10:01:00 return here. With no stored time, last is 0, so the
        // gap is the whole epoch time and the first call goes ahead.
        if (System.currentTimeMillis() - last < duration * 1000) {
            return;
        }
        // The ad is four fifths of the screen width, e.g. 864 px on a 1080 px screen. A null view
        // means no ad, and nothing is shown.
        loadFeedAd(activity, ScreenUtils.getScreenWidth() * 4 / 5, view -> {
            if (view != null) {
                show(activity, view);
            }
        });
    }

    /**
     * 加载一条宽 width 的模板信息流广告，渲染好的视图交给 listener（页面已关闭时不交）
     */
    public static void loadFeedAd(final Activity activity, int width, final OnFeedAdListener listener) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ADConstant.CSJ_FEED_ID)
                .setExpressViewAcceptedSize(width, 0)
                .setAdCount(1)
                .build();
        TTAdNative adNative = TTAdManagerHolder.get().createAdNative(activity);
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onFeedAd(null);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // Load errors, an empty list and render failures all answer null; only the first
                // ad is rendered, even if more arrive.
                if (ads == null || ads.isEmpty()) {
                    listener.onFeedAd(null);
                    return;
                }
                TTFeedAd ad = ads.get(0);
                ad.setExpressRenderListener(new MediationExpressRenderListener() {
                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        listener.onFeedAd(null);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                        // If the page closed while rendering, the listener is not called at all,
                        // not even with null.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // A view can have only one parent, so it is detached before the caller
                        // adds it elsewhere, as show does with its FrameLayout.
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        listener.onFeedAd(view);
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

    private static void show(Activity activity, View adView) {
        FrameLayout content = new FrameLayout(activity);
        content.addView(adView);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The time is stored only once the dialog is up, so failed loads do not start a new
        // interval.
        SPUtils.getInstance().put(KEY_LAST_SHOW, System.currentTimeMillis());
    }
}
