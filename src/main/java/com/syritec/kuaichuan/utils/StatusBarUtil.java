/*
 * Adjusts an activity's status bar: whether the content root reserves space for it, a transparent
 * bar with content drawn beneath, light or dark icons, and a color taken from resources.
 * setTranslucentStatus lays content under the bar, and setRootViewFitsSystemWindows(true) then
 * lets the root layout pad itself below it.
 */
package com.syritec.kuaichuan.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class StatusBarUtil {

    /**
     * 内容布局是否为状态栏留出位置
     */
    public static void setRootViewFitsSystemWindows(Activity activity, boolean fitSystemWindows) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the first child of android.R.id.content, the inflated layout root, is changed.
        // Before setContentView there is no child, and nothing happens.
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(fitSystemWindows);
        }
    }

    /**
     * 透明状态栏
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
        // setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        // This call replaces all system UI flags. setStatusBarDarkTheme must therefore run after
        // it, or the light-bar bit is lost.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 状态栏文字深色（dark）或浅色；系统不支持时返回 false
     */
    public static boolean setStatusBarDarkTheme(Activity activity, boolean dark) {
        // The light-status-bar flag exists only from API 23, so older systems report false and are
        // left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        // The current flags are read and only the light-bar bit is toggled, so the layout flags
        // set by setTranslucentStatus survive. That flag gives dark icons, which is why dark sets
        // it.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        return true;
    }

    /**
     * 状态栏颜色，参数为颜色资源 id
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        // colorId is a color resource id resolved through ContextCompat.getColor, not a raw ARGB
        // value.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }
}
