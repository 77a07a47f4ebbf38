/*
 * report posts one event key to REPORT_URL through OkHttpUtils and hands the answer to IGNORE,
 * which only logs errors. AdHttpHolderUtils reuses both REPORT_URL and IGNORE for its state
 * reports.
 */
package com.jalbedor.baselibrary.utils;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Event reports to the maker's statistics service. Fire-and-forget: the request runs in the
 * background, its answer is ignored and nothing here throws.
 */
public class ApiUtils {

    public static final String REPORT_URL = "https://service.example/api/report";

    /** Logs a failure, ignores the answer. */
    public static final StringCallback IGNORE = new StringCallback() {
        @Override
        public void onError(Call call, Exception e, int id) {
            Log.d("ApiUtils", "report failed: " + e);
        }

        @Override
        public void onResponse(String response, int id) {
        }
    };

    /**
     * The key goes out as the single form field "event"; the call returns at once and the caller
     * never learns the outcome.
     */
    public static void report(String eventKey) {
        OkHttpUtils.post()
                .url(REPORT_URL)
                .addParams("event", eventKey)
                .build()
                .execute(IGNORE);
    }
}
