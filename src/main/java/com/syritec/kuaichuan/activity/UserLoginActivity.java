/*
 * Lets a fragment open the login page so the result returns to that fragment's onActivityResult
 * under the given request code.
 */
package com.syritec.kuaichuan.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The app's name for the login page; the page itself is com.jalbedor.login.ui.UserLoginActivity.
 */
public class UserLoginActivity extends com.jalbedor.login.ui.UserLoginActivity {

    /**
     * Opens the login page for the fragment's onActivityResult. wxAppid goes to "user_WxAppid"; the
     * second id belongs to a sign-in this page does not offer.
     */
    public static void login(Fragment fragment, String wxAppid, String otherAppid, boolean isFullScreen, int requestCode) {
        // requireContext throws when the fragment is not attached, so this must be called while it
        // is.
        Intent intent = new Intent(fragment.requireContext(), UserLoginActivity.class);
        intent.putExtra("user_WxAppid", wxAppid);
        intent.putExtra("isFullScreen", isFullScreen);
        // Starting through the fragment rather than its activity routes the result to the
        // fragment.
        fragment.startActivityForResult(intent, requestCode);
    }
}
