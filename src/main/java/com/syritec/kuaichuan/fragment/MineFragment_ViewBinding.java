/*
 * Connects MineFragment's annotated view fields to the inflated layout and clears them again. The
 * constructor looks up each id in the source view, checks its type and assigns it to the target.
 * unbind sets every field to null, drops the target, and can run only once.
 */
package com.syritec.kuaichuan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.kuaichuan.R;

public class MineFragment_ViewBinding implements Unbinder {
  private MineFragment target;

  public MineFragment_ViewBinding(MineFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field when the id is absent or has
    // another view type, so a layout missing any of these ids fails at bind time.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'tvDeviceName'", TextView.class);
    target.llCache = Utils.findRequiredViewAsType(source, R.id.ll_cache, "field 'llCache'", LinearLayout.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tvSize'", TextView.class);
    target.llAgreement = Utils.findRequiredViewAsType(source, R.id.ll_agreement, "field 'llAgreement'", LinearLayout.class);
    target.llPrivacy = Utils.findRequiredViewAsType(source, R.id.ll_privacy, "field 'llPrivacy'", LinearLayout.class);
    target.llFeedback = Utils.findRequiredViewAsType(source, R.id.ll_feedback, "field 'llFeedback'", LinearLayout.class);
    target.llUser = Utils.findRequiredViewAsType(source, R.id.ll_user, "field 'llUser'", LinearLayout.class);
    target.ivOpenVip = Utils.findRequiredViewAsType(source, R.id.iv_open_vip, "field 'ivOpenVip'", ImageView.class);
    target.tvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'tvLogout'", TextView.class);
    target.tvWirteoff = Utils.findRequiredViewAsType(source, R.id.tv_wirteoff, "field 'tvWirteoff'", TextView.class);
    target.ivVipIcon = Utils.findRequiredViewAsType(source, R.id.iv_vip_icon, "field 'ivVipIcon'", ImageView.class);
    target.llIndividuation = Utils.findRequiredViewAsType(source, R.id.ll_individuation, "field 'llIndividuation'", LinearLayout.class);
    target.llIcp = Utils.findRequiredViewAsType(source, R.id.ll_ipc, "field 'llIcp'", LinearLayout.class);
    target.ll_ad_free = Utils.findRequiredViewAsType(source, R.id.ll_ad_free, "field 'll_ad_free'", LinearLayout.class);
    target.tv_ipc = Utils.findRequiredViewAsType(source, R.id.tv_ipc, "field 'tv_ipc'", TextView.class);
    target.llContactUs = Utils.findRequiredViewAsType(source, R.id.ll_contact_us, "field 'llContactUs'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MineFragment target = this.target;
    // A second call throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Drops the target first so this binding no longer refers to the fragment.
    this.target = null;

    // Sets each view field to null so the fragment stops referring to views after unbind. The list
    // mirrors the constructor's assignments.
    target.ivAvatar = null;
    target.tvDeviceName = null;
    target.llCache = null;
    target.tvSize = null;
    target.llAgreement = null;
    target.llPrivacy = null;
    target.llFeedback = null;
    target.llUser = null;
    target.ivOpenVip = null;
    target.tvLogout = null;
    target.tvWirteoff = null;
    target.ivVipIcon = null;
    target.llIndividuation = null;
    target.llIcp = null;
    target.ll_ad_free = null;
    target.tv_ipc = null;
    target.llContactUs = null;
  }
}
