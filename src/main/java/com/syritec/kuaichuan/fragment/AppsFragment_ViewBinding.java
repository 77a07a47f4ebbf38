/*
 * Connects the views of the apps page layout to the matching AppsFragment fields and clears them
 * again on unbind. The constructor must run after the fragment's view is inflated, with that view
 * as source, and unbind must run once when the view goes away.
 */
package com.syritec.kuaichuan.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.kuaichuan.R;

public class AppsFragment_ViewBinding implements Unbinder {
  private AppsFragment target;

  public AppsFragment_ViewBinding(AppsFragment target, View source) {
    this.target = target;

    // Each lookup requires the view to exist in the layout with the given type; the quoted text
    // names the field in the error reported when it does not.
    target.llAll = Utils.findRequiredViewAsType(source, R.id.ll_all, "field 'llAll'", LinearLayout.class);
    target.gvApps = Utils.findRequiredViewAsType(source, R.id.gv_apps, "field 'gvApps'", GridView.class);
    target.rlRecommend = Utils.findRequiredViewAsType(source, R.id.rl_recommend, "field 'rlRecommend'", RelativeLayout.class);
    // viewRecommend is kept as a plain View, so no type check is made.
    target.viewRecommend = Utils.findRequiredView(source, R.id.view_recommend, "field 'viewRecommend'");
    target.ivRecommend = Utils.findRequiredViewAsType(source, R.id.iv_recommend, "field 'ivRecommend'", ImageView.class);
    target.tvAppsCount = Utils.findRequiredViewAsType(source, R.id.tv_apps_count, "field 'tvAppsCount'", TextView.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    target.flAd = Utils.findRequiredViewAsType(source, R.id.fl_ad, "field 'flAd'", FrameLayout.class);
    target.rl_permission = Utils.findRequiredViewAsType(source, R.id.rl_permission, "field 'rl_permission'", RelativeLayout.class);
    target.tv_auth = Utils.findRequiredViewAsType(source, R.id.tv_auth, "field 'tv_auth'", TextView.class);
    target.tv_getAppList = Utils.findRequiredViewAsType(source, R.id.tv_getAppList, "field 'tv_getAppList'", TextView.class);
    target.ll_get_apps_permission = Utils.findRequiredViewAsType(source, R.id.ll_get_apps_permission, "field 'll_get_apps_permission'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AppsFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the view hierarchy while the fragment object itself lives on.
    target.llAll = null;
    target.gvApps = null;
    target.rlRecommend = null;
    target.viewRecommend = null;
    target.ivRecommend = null;
    target.tvAppsCount = null;
    target.ivCheck = null;
    target.flAd = null;
    target.rl_permission = null;
    target.tv_auth = null;
    target.tv_getAppList = null;
    target.ll_get_apps_permission = null;
  }
}
