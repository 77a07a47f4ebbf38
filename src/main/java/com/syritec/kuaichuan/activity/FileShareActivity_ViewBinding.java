/*
 * Fills FileShareActivity's view fields from a root view and clears them again in unbind. The
 * one-argument constructor uses the window's decor view as the root, so it needs the content view
 * set first. Every lookup is required: a missing id or a view of another type throws an exception
 * naming the field.
 */
package com.syritec.kuaichuan.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;

/**
 * Binds FileShareActivity's tabs, pager, record and close icons, device list and connection views.
 */
public class FileShareActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a second unbind is detected.
   */
  private FileShareActivity target;

  public FileShareActivity_ViewBinding(FileShareActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FileShareActivity_ViewBinding(FileShareActivity target, View source) {
    this.target = target;

    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.ivRecord = Utils.findRequiredViewAsType(source, R.id.iv_record, "field 'ivRecord'", ImageView.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    target.rvDevices = Utils.findRequiredViewAsType(source, R.id.rv_devices, "field 'rvDevices'", RecyclerView.class);
    target.tvConnect = Utils.findRequiredViewAsType(source, R.id.tv_connect, "field 'tvConnect'", TextView.class);
    target.llConnect = Utils.findRequiredViewAsType(source, R.id.ll_connect, "field 'llConnect'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FileShareActivity target = this.target;
    // A second unbind is an error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference means nothing in the activity can reach these views after
    // unbind.
    target.tabs = null;
    target.viewPager = null;
    target.ivRecord = null;
    target.ivClose = null;
    target.rvDevices = null;
    target.tvConnect = null;
    target.llConnect = null;
  }
}
