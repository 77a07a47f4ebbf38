/*
 * Fills a page's banner container with an ad view and wires its close button. Every path that
 * shows no ad goes through hide(), which empties the container and hides both views: the user taps
 * close, is VIP or ad-free, or the load returns no view.
 */
package com.syritec.kuaichuan.utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ad.NewInteractionExpressUtils;
import com.jalbedor.login.ui.utils.SharedPUtils;

/**
 * 页面底部的横幅广告
 */
public class AdUtils {

    /**
     * 在 container 中加载横幅广告，closeBtn 关闭它。VIP 或免广告时不展示。
     */
    public static void showBannerAd(final Activity activity, String pageName, final FrameLayout container, final ImageView closeBtn) {
        // The listener is set before any early return, so the button already works once a loaded
        // ad makes it visible.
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
        // The ad is requested at full screen width. The callback removes any previous view first,
        // so loading again into the same container never stacks two ads.
        NewInteractionExpressUtils.loadFeedAd(activity, ScreenUtils.getScreenWidth(), view -> {
            if (view == null) {
                hide(container, closeBtn);
                return;
            }
            container.removeAllViews();
            container.addView(view);
            container.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
        });
    }

    private static void hide(FrameLayout container, ImageView closeBtn) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
    }
}
