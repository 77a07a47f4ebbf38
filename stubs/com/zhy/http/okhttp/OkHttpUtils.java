/*
 * Stand-in for com.zhy.http.okhttp.OkHttpUtils (okhttputils): a thin client over okhttp3 that does the
 * real request asynchronously and delivers the callbacks on the main thread. Setting: setBaseUrl(base)
 * sends every request to that base's scheme, host and port, keeping the original path and query
 * (tests and the start point it at the local stand-in server, http://127.0.0.1:PORT).
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public final class OkHttpUtils {

    private static volatile String baseUrl;
    private static OkHttpClient client;

    private OkHttpUtils() {
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** Sends every later request to this base (null: to the URL the code gives). */
    public static void setBaseUrl(String base) {
        baseUrl = base;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * A default OkHttpClient made on first use; okhttputils instead lets initClient supply a
     * configured one.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
