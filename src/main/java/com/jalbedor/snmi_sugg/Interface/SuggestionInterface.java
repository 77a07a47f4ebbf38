package com.jalbedor.snmi_sugg.Interface;

import android.app.Activity;

/**
 * Implemented by a host app (named in the "clzName" extra, public no-argument constructor) that wants
 * to hear how a feedback submission ended.
 */
public interface SuggestionInterface {

    void doReqSuccessed(Activity activity);

    void doReqFailed(Activity activity);
}
