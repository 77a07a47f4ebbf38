/*
 * Stand-in for com.zhy.http.okhttp.builder.PostFormBuilder (okhttputils): a POST whose parameters go
 * in a form body.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    @Override
    public RequestCall build() {
        return new RequestCall(true, url, params);
    }
}
