package com.jalbedor.lib.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * Keeps the CSJ splash ad that may shrink into a small window ("click eye") over the next page,
 * and runs that shrinking.
 */
public class SplashClickEyeManager {

    private static final int ANIMATION_DURATION = 300;
    private static final float EYE_SCALE = 0.3f;

    private static SplashClickEyeManager instance;

    private TTSplashAd splashAd;
    private View splashView;
    private boolean supportSplashClickEye;

    public static synchronized SplashClickEyeManager getInstance() {
        if (instance == null) {
            instance = new SplashClickEyeManager();
        }
        return instance;
    }

    public void setSplashInfo(TTSplashAd splashAd, View splashView, View decorView) {
        this.splashAd = splashAd;
        this.splashView = splashView;
    }

    public void setSupportSplashClickEye(boolean supportSplashClickEye) {
        this.supportSplashClickEye = supportSplashClickEye;
    }

    public boolean isSupportSplashClickEye() {
        return supportSplashClickEye;
    }

    public void clearSplashStaticData() {
        splashAd = null;
        splashView = null;
    }

    /**
     * Moves splashView into splashViewContainer and shrinks it towards the bottom-right corner of
     * decorView. Returns the small window, or null when there is nothing to move.
     */
    public ViewGroup startSplashClickEyeAnimation(View splashView, ViewGroup decorView,
                                                  ViewGroup splashViewContainer,
                                                  AnimationCallBack callBack) {
        if (splashView == null || decorView == null || splashViewContainer == null) {
            return null;
        }
        if (splashView.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        FrameLayout eye = new FrameLayout(decorView.getContext());
        eye.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashViewContainer.addView(eye, new ViewGroup.LayoutParams(
                decorView.getWidth(), decorView.getHeight()));
        eye.setPivotX(decorView.getWidth());
        eye.setPivotY(decorView.getHeight());
        eye.animate()
                .scaleX(EYE_SCALE)
                .scaleY(EYE_SCALE)
                .setDuration(ANIMATION_DURATION)
                .withStartAction(() -> {
                    if (callBack != null) {
                        callBack.animationStart(ANIMATION_DURATION);
                    }
                })
                .withEndAction(() -> {
                    if (callBack != null) {
                        callBack.animationEnd();
                    }
                });
        return eye;
    }

    public interface AnimationCallBack {
        void animationStart(int animationDuration);

        void animationEnd();
    }
}
