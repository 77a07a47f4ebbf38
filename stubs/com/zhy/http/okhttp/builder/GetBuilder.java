/*
 * Stand-in for com.zhy.http.okhttp.builder.GetBuilder (okhttputils): a GET whose parameters go in
 * the query.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        return new RequestCall(false, url, params);
    }
}
