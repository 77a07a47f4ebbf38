/*
 * Connects MainActivity to its layout with Butter Knife. The constructor looks up four views into
 * the activity's fields and puts a debounced click listener on three tab containers, each of which
 * calls target.onClicked with the tapped view. unbind reverses this by clearing the fields,
 * detaching the listeners and dropping the held views, and it may run only once per binding.
 */
package com.syritec.kuaichuan.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syritec.kuaichuan.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can clear its fields; it is nulled there, which is how a second unbind is
   * detected.
   */
  private MainActivity target;

  /**
   * Kept so unbind can detach the listener set on this view; the next two fields serve the same
   * purpose.
   */
  private View view7f0904ab;

  private View view7f0904ac;

  private View view7f0904ad;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set or
    // the required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, when the id is absent or the view has another
    // type.
    target.ivTabHome = Utils.findRequiredViewAsType(source, R.id.iv_tab_home, "field 'ivTabHome'", ImageView.class);
    target.ivTabMine = Utils.findRequiredViewAsType(source, R.id.iv_tab_mine, "field 'ivTabMine'", ImageView.class);
    target.flAd = Utils.findRequiredViewAsType(source, R.id.fl_ad, "field 'flAd'", FrameLayout.class);
    target.iv_close = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'iv_close'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_tab_home, "method 'onClicked'");
    view7f0904ab = view;
    // The debouncing listener ignores clicks that come right after one it passed on, so a fast
    // double tap calls onClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_tab_mine, "method 'onClicked'");
    view7f0904ac = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_tab_transfer, "method 'onClicked'");
    view7f0904ad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivTabHome = null;
    target.ivTabMine = null;
    target.flAd = null;
    target.iv_close = null;

    view7f0904ab.setOnClickListener(null);
    view7f0904ab = null;
    view7f0904ac.setOnClickListener(null);
    view7f0904ac = null;
    view7f0904ad.setOnClickListener(null);
    view7f0904ad = null;
  }
}
