/*
 * Wraps two calls to the ad service through OkHttpUtils. getOderList fetches the ad configuration
 * and hands the raw body, or an error text, to an OnApiResult. report posts one load state to the
 * shared ApiUtils.REPORT_URL with the shared ApiUtils.IGNORE callback.
 */
package com.jalbedor.lib.ui.splash;

import com.jalbedor.baselibrary.utils.ApiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Requests to the maker's ad service: the ad configuration, and the state reports of ad loads.
 */
public class AdHttpHolderUtils {

    public static final String ORDER_URL = "https://service.example/ad/getOderList";

    /**
     * The caller parses the body itself; onFailure receives the exception's text, not a response
     * body.
     */
    public interface OnApiResult {
        void onResponse(String body);

        void onFailure(String body);
    }

    /**
     * Asks for the ad configuration; the answer comes on the main thread, a failed request through
     * onFailure.
     */
    public static void getOderList(String appKey, long timestamp, String oaid, String androidId,
                                   String channel, OnApiResult onApiResult) {
        // Every text parameter goes through text, so a null oaid or channel is sent as an empty
        // value instead of reaching addParams as null. timestamp is sent as its decimal digits.
        OkHttpUtils.get()
                .url(ORDER_URL)
                .addParams("appKey", text(appKey))
                .addParams("timestamp", String.valueOf(timestamp))
                .addParams("oaid", text(oaid))
                .addParams("androidId", text(androidId))
                .addParams("channel", text(channel))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // String.valueOf also copes with a null exception, giving "null".
                        onApiResult.onFailure(String.valueOf(e));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        onApiResult.onResponse(response);
                    }
                });
    }

    /**
     * Reports the state of one ad load (state codes as in SplashBaseActivity). Fire-and-forget.
     */
    public static void report(int adId, int type, int state) {
        OkHttpUtils.post()
                .url(ApiUtils.REPORT_URL)
                .addParams("adId", String.valueOf(adId))
                .addParams("type", String.valueOf(type))
                .addParams("state", String.valueOf(state))
                .build()
                .execute(ApiUtils.IGNORE);
    }

    /**
     * Turns null into an empty string and returns every other value unchanged.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
