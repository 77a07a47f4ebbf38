/*
 * Process-wide singleton that keeps whether the splash click-eye is supported and runs the shrink
 * animation. startSplashClickEyeAnimation moves the splash view into a decor-sized frame inside
 * the given container. It then scales the frame toward the bottom-right corner and reports start
 * and end through AnimationCallBack.
 */
package com.jalbedor.lib.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * The CSJ splash ad's shrinking into a small window ("click eye") over the next page.
 */
public class SplashClickEyeManager {

    private static final int ANIMATION_DURATION = 300;
    private static final float EYE_SCALE = 0.3f;

    private static SplashClickEyeManager instance;

    private boolean supportSplashClickEye;

    /**
     * Synchronized, so two threads asking at the same time still share one instance.
     */
    public static synchronized SplashClickEyeManager getInstance() {
        if (instance == null) {
            instance = new SplashClickEyeManager();
        }
        return instance;
    }

    /**
     * Nothing reads the ad and its view back: the splash's click-eye listener holds its own.
     */
    public void setSplashInfo(TTSplashAd splashAd, View splashView, View decorView) {
    }

    public void setSupportSplashClickEye(boolean supportSplashClickEye) {
        this.supportSplashClickEye = supportSplashClickEye;
    }

    public boolean isSupportSplashClickEye() {
        return supportSplashClickEye;
    }

    public void clearSplashStaticData() {
    }

    /**
     * Moves splashView into splashViewContainer and shrinks it towards the bottom-right corner of
     * decorView.
     */
    public void startSplashClickEyeAnimation(View splashView, ViewGroup decorView,
                                             ViewGroup splashViewContainer,
                                             AnimationCallBack callBack) {
        // A view can have only one parent, so it is detached before going into the new frame.
        if (splashView.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        FrameLayout eye = new FrameLayout(decorView.getContext());
        eye.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashViewContainer.addView(eye, new ViewGroup.LayoutParams(
                decorView.getWidth(), decorView.getHeight()));
        // The pivot is the decor's bottom-right corner: on a 1080 x 1920 decor the frame ends at
        // 324 x 576 in that corner, 0.3 of each side.
        eye.setPivotX(decorView.getWidth());
        eye.setPivotY(decorView.getHeight());
        // The animator starts by itself at the next frame. animationStart receives the 300 ms
        // duration, and animationEnd runs when the scaling finishes.
        eye.animate()
                .scaleX(EYE_SCALE)
                .scaleY(EYE_SCALE)
                .setDuration(ANIMATION_DURATION)
                .withStartAction(() -> callBack.animationStart(ANIMATION_DURATION))
                .withEndAction(callBack::animationEnd);
    }

    public interface AnimationCallBack {
        void animationStart(int animationDuration);

        void animationEnd();
    }
}
