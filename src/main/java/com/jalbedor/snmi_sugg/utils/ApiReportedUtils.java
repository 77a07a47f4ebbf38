package com.jalbedor.snmi_sugg.utils;

import com.jalbedor.baselibrary.utils.ApiUtils;
import com.jalbedor.snmi_sugg.common.Conts;
import com.zhy.http.okhttp.OkHttpUtils;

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
                .execute(ApiUtils.IGNORE);
    }
}
