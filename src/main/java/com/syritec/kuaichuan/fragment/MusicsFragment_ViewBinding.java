/*
 * Butter Knife view binding for MusicsFragment. The constructor looks up each view by id in the
 * inflated source view and stores it in the matching fragment field, and unbind sets those fields
 * back to null. findRequiredViewAsType fails if a view is missing or has the wrong type, and puts
 * the quoted field description in its error message. Binding must happen before the fields are
 * used, and unbind is meant to be called once, when the fragment's view goes away.
 */
package com.syritec.kuaichuan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syritec.kuaichuan.R;

public class MusicsFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment only until unbind and is null afterwards, which is how a second unbind call
   * is detected.
   */
  private MusicsFragment target;

  public MusicsFragment_ViewBinding(MusicsFragment target, View source) {
    this.target = target;

    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.tvMusicCount = Utils.findRequiredViewAsType(source, R.id.tv_musics_count, "field 'tvMusicCount'", TextView.class);
    target.lvArtist = Utils.findRequiredViewAsType(source, R.id.lv_artist, "field 'lvArtist'", ListView.class);
    target.lvMusic = Utils.findRequiredViewAsType(source, R.id.lv_music, "field 'lvMusic'", ListView.class);
    target.llNotPermission = Utils.findRequiredViewAsType(source, R.id.ll_not_permission, "field 'llNotPermission'", LinearLayout.class);
    target.rlMusics = Utils.findRequiredViewAsType(source, R.id.rl_musics, "field 'rlMusics'", RelativeLayout.class);
    target.llAll = Utils.findRequiredViewAsType(source, R.id.ll_all, "field 'llAll'", LinearLayout.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    target.tvOpenPermission = Utils.findRequiredViewAsType(source, R.id.tv_open_permission, "field 'tvOpenPermission'", TextView.class);
    target.tvArtistName = Utils.findRequiredViewAsType(source, R.id.tv_artist_name, "field 'tvArtistName'", TextView.class);
    target.llArtist = Utils.findRequiredViewAsType(source, R.id.ll_artist, "field 'llArtist'", LinearLayout.class);
    target.rlMusic = Utils.findRequiredViewAsType(source, R.id.rl_music, "field 'rlMusic'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MusicsFragment target = this.target;
    // A second call throws instead of doing nothing, because the first call already cleared
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvMusicCount = null;
    target.lvArtist = null;
    target.lvMusic = null;
    target.llNotPermission = null;
    target.rlMusics = null;
    target.llAll = null;
    target.ivCheck = null;
    target.tvOpenPermission = null;
    target.tvArtistName = null;
    target.llArtist = null;
    target.rlMusic = null;
  }
}
