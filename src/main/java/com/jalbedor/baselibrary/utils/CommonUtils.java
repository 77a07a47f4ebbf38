/*
 * Handles consent to the user agreement and privacy policy. startPrivacyDialog first checks a
 * stored flag; otherwise it builds a message whose two titles are clickable spans and shows a
 * dialog that stores the flag on agreement. Either button is routed to the caller's OnClick. A
 * tapped title goes through startPrivacyActivity to CommonWebViewActivity with the matching page.
 */
package com.jalbedor.baselibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;

public class CommonUtils {

    /**
     * Set once the user has agreed to the user agreement and the privacy policy.
     */
    public static final String KEY_IS_SHOW_PRIVACYDIALOG = "KEY_IS_SHOW_PRIVACYDIALOG";

    public static final String AGREEMENT_URL = "https://service.example/agreement.html";
    public static final String PRIVACY_URL = "https://service.example/privacy.html";

    /**
     * Callback of startPrivacyDialog: onLeftClick for the decline button, and onRight for
     * agreement, including consent stored earlier.
     */
    public interface OnClick {
        void onLeftClick();

        void onRight();
    }

    /**
     * Asks for consent to the user agreement and the privacy policy. Agreeing stores the consent and
     * calls onRight; declining calls onLeftClick. Once agreed, onRight is called at once.
     */
    public static void startPrivacyDialog(Activity act, OnClick onClick) {
        // Consent is already stored: no dialog is shown, and onRight runs synchronously inside
        // this call.
        if (SPStaticUtils.getBoolean(KEY_IS_SHOW_PRIVACYDIALOG, false)) {
            onClick.onRight();
            return;
        }
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append("欢迎使用").append(AppUtils.getAppName())
                .append("！我们非常重视您的个人信息和隐私保护。在使用本应用前，请仔细阅读");
        appendLink(msg, act, "用户协议");
        msg.append("和");
        appendLink(msg, act, "隐私政策");
        msg.append("。点击“同意”即表示您已阅读并同意上述内容；点击“不同意”将退出应用。");
        // Not cancelable, so back presses and outside taps do nothing, and the user must pick one
        // of the two buttons.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("用户协议与隐私政策")
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("不同意", (d, which) -> onClick.onLeftClick())
                .setPositiveButton("同意", (d, which) -> {
                    SPStaticUtils.put(KEY_IS_SHOW_PRIVACYDIALOG, true);
                    onClick.onRight();
                })
                .show();
        // The message view exists only after show(). LinkMovementMethod is what lets taps on the
        // ClickableSpans reach their onClick.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Example: with msg 40 characters long and title "用户协议", start is 40 and the span covers 40 to
     * 46, the title plus its two brackets. The exclusive flags keep text appended later, such as
     * "和", out of the link.
     */
    private static void appendLink(SpannableStringBuilder msg, Activity act, String title) {
        int start = msg.length();
        msg.append("《").append(title).append("》");
        msg.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startPrivacyActivity(act, title);
            }
        }, start, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Opens the user agreement ("用户协议") or, for any other title, the privacy policy.
     */
    public static void startPrivacyActivity(Context ctx, String title) {
        Intent intent = new Intent(ctx, CommonWebViewActivity.class);
        intent.putExtra("title", title);
        // Only the exact title "用户协议" picks the agreement page; any other title, null included,
        // opens the privacy page.
        intent.putExtra("url", "用户协议".equals(title) ? AGREEMENT_URL : PRIVACY_URL);
        ctx.startActivity(intent);
    }

    public static String getAndroidID() {
        return DeviceUtils.getAndroidID();
    }
}
