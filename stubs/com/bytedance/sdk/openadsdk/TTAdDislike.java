/*
 * Stand-in for the CSJ (Pangle CN) ad SDK interface com.bytedance.sdk.openadsdk.TTAdDislike: only
 * its dislike callback.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
