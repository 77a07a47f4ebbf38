package com.jalbedor.snmi_sugg.Interface;

import android.app.Activity;

/**
 * Implemented by a host app (named in the "clzName" extra, public no-argument constructor) that shows
 * its own customer-service contact.
 */
public interface KfInterface {

    void showDialog(Activity activity);
}
