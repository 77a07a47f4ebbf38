package com.syritec.kuaichuan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The app's name for the login page; the page itself is com.jalbedor.login.ui.UserLoginActivity.
 */
public class UserLoginActivity extends com.jalbedor.login.ui.UserLoginActivity {

    /**
     * Opens the login page for a result. wxAppid goes to "user_WxAppid"; the second id belongs to a
     * sign-in this page does not offer.
     */
    public static void login(Activity activity, String wxAppid, String otherAppid, boolean isFullScreen, int requestCode) {
        activity.startActivityForResult(intent(activity, wxAppid, isFullScreen), requestCode);
    }

    /**
     * The same, with the result going to the fragment's onActivityResult.
     */
    public static void login(Fragment fragment, String wxAppid, String otherAppid, boolean isFullScreen, int requestCode) {
        fragment.startActivityForResult(intent(fragment.requireContext(), wxAppid, isFullScreen), requestCode);
    }

    private static Intent intent(Context context, String wxAppid, boolean isFullScreen) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        intent.putExtra("user_WxAppid", wxAppid);
        intent.putExtra("isFullScreen", isFullScreen);
        return intent;
    }
}
