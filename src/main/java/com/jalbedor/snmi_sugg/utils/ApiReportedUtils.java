package com.jalbedor.snmi_sugg.utils;

import com.jalbedor.snmi_sugg.common.Conts;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Tells the service which app uses which of its modules. The answer is not needed.
 */
public class ApiReportedUtils {

    public static void setSdkReport(String appName, String versionName, String packageName, String sdkName) {
        OkHttpUtils.post()
                .url(Conts.SDKREPORT)
                .addParams("AppName", appName)
                .addParams("VersionName", versionName)
                .addParams("PkgName", packageName)
                .addParams("SdkName", sdkName)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                    }
                });
    }
}
