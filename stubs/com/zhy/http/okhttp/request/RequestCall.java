/*
 * Stand-in for com.zhy.http.okhttp.request.RequestCall (okhttputils): runs one request with okhttp3
 * (enqueue) and posts the answer to the callback on the main thread. A non-2xx status, a network
 * failure or a bad URL goes to onError.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    private final boolean post;
    private final String url;
    private final Map<String, String> params;

    public RequestCall(boolean post, String url, Map<String, String> params) {
        this.post = post;
        this.url = url;
        this.params = new LinkedHashMap<>(params);
    }

    public <T> void execute(final Callback<T> callback) {
        // Always 0, as these builders take no id; okhttputils passes on the id set on the builder.
        final int id = 0;
        Request request;
        try {
            request = buildRequest();
        } catch (IllegalArgumentException e) {
            deliverError(callback, null, e, id);
            return;
        }
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, call, e, id);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(callback, call, new IOException("HTTP " + response.code()), id);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    deliverError(callback, call, e, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private Request buildRequest() {
        HttpUrl target = url == null ? null : HttpUrl.parse(url);
        if (target == null) {
            throw new IllegalArgumentException("bad url: " + url);
        }
        String base = OkHttpUtils.getBaseUrl();
        if (base != null) {
            HttpUrl baseUrl = HttpUrl.parse(base);
            if (baseUrl == null) {
                throw new IllegalArgumentException("bad base url: " + base);
            }
            // okhttputils sends to the URL as given; here only the scheme, host and port come from
            // the base, so a path in the base is dropped and the request keeps its own path and
            // query.
            target = target.newBuilder()
                    .scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build();
        }
        Request.Builder builder = new Request.Builder();
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            builder.url(target).post(form.build());
        } else {
            HttpUrl.Builder withQuery = target.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                withQuery.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            builder.url(withQuery.build());
        }
        return builder.build();
    }

    private static void deliverError(final Callback<?> callback, final Call call, final Exception e, final int id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
