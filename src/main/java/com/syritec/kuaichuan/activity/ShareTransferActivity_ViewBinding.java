/*
 * Looks up four required views of the activity by id, casts each to its widget type and stores it
 * in the activity's fields, then nulls those fields on unbind; each binding can be unbound only
 * once.
 */
package com.syritec.kuaichuan.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;

/**
 * Binds ShareTransferActivity's back icon, device list, record tabs and pager.
 */
public class ShareTransferActivity_ViewBinding implements Unbinder {
  private ShareTransferActivity target;

  public ShareTransferActivity_ViewBinding(ShareTransferActivity target) {
    // Searches the window's decor view, so the activity's content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public ShareTransferActivity_ViewBinding(ShareTransferActivity target, View source) {
    this.target = target;

    // Fails if the id is missing or the view has another type; the quoted field name goes into
    // that error.
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.rvDevices = Utils.findRequiredViewAsType(source, R.id.rv_devices, "field 'rvDevices'", RecyclerView.class);
    target.tabsRecord = Utils.findRequiredViewAsType(source, R.id.tabs_record, "field 'tabsRecord'", TabLayout.class);
    target.viewPagerRecord = Utils.findRequiredViewAsType(source, R.id.view_pager_record, "field 'viewPagerRecord'", ViewPager.class);
  }

  @Override
  public void unbind() {
    ShareTransferActivity target = this.target;
    // The target is nulled below, so a second unbind lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.rvDevices = null;
    target.tabsRecord = null;
    target.viewPagerRecord = null;
  }
}
