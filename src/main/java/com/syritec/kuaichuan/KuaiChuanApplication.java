/*
 * Passes the application to the utility library's Utils.init at process start, before any activity
 * calls its static helpers.
 */
package com.syritec.kuaichuan;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class KuaiChuanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
