/*
 * Shows the device's music grouped by artist, lets the user check tracks and hands the checked
 * paths to the host activity to send, and mixes native feed ads into the artist list. Once the
 * view exists, getData checks storage permission and scans on a worker thread. The result comes
 * back as handler message 1, which resets the ad insert point, requests ads and refreshes the
 * artist adapter. Tapping an artist swaps the two ListViews and points musicInfos at that artist's
 * tracks. Each check change recounts the selection and shows or hides a bottom share popup, while
 * rendered ads are spliced into the same artists list the adapter shows.
 */
package com.syritec.kuaichuan.fragment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.adapter.ArtistsAdapter;
import com.syritec.kuaichuan.adapter.MusicsAdapter;
import com.syritec.kuaichuan.bean.ArtistInfo;
import com.syritec.kuaichuan.bean.MusicInfo;
import com.syritec.kuaichuan.utils.DisplayUtil;
import com.syritec.kuaichuan.utils.FileManager;
import com.jalbedor.baselibrary.utils.ApiUtils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.login.ui.utils.SharedPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicsFragment extends Fragment {
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_musics_count)
    TextView tvMusicCount;
    @BindView(R.id.lv_artist)
    ListView lvArtist;
    @BindView(R.id.lv_music)
    ListView lvMusic;
    @BindView(R.id.ll_not_permission)
    LinearLayout llNotPermission;
    @BindView(R.id.rl_musics)
    RelativeLayout rlMusics;
    @BindView(R.id.ll_all)
    LinearLayout llAll;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.tv_open_permission)
    TextView tvOpenPermission;
    @BindView(R.id.tv_artist_name)
    TextView tvArtistName;
    @BindView(R.id.ll_artist)
    LinearLayout llArtist;
    @BindView(R.id.rl_music)
    RelativeLayout rlMusic;

    private Context mContext;
    /**
     * True when every track of the open artist should be checked. It drives the select-all icon,
     * and refreshMusicList copies it onto every row.
     */
    private boolean isAll = false;
    private ArtistsAdapter artistsAdapter;
    private List<ArtistInfo> artists = new ArrayList<>();
    private MusicsAdapter musicsAdapter;
    private List<MusicInfo> musicInfos = new ArrayList<>();
    /**
     * True while one artist's track list is shown instead of the artist list. switchMusic flips
     * it, so each call toggles between the two screens.
     */
    private boolean isMusic = false;
    private boolean isViewCreated = false;

    /**
     * 0 sends the permission request and the share action to MainActivity; any other value sends
     * them to FileShareActivity. Only the int constructor sets it.
     */
    private int connectType = 0;

    public MusicsFragment() {
    }

    /**
     * The only way to get a non-zero connectType. A fragment the framework re-creates goes through
     * the no-argument constructor and starts at 0.
     */
    @SuppressLint("ValidFragment")
    public MusicsFragment(int type) {
        connectType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musics, container, false);
        // mContext must be set before initView, because getData, the adapters and the permission
        // check all use it.
        mContext = getContext();
        // Binding must come before initView, which touches the bound views directly.
        ButterKnife.bind(this, view);
        initView();
        // Set last, so setUserVisibleHint touches the views only after they are bound and the
        // adapters exist.
        isViewCreated = true;
        return view;
    }

    private void initView() {
        //初始化数据
        getData();
        // The adapters start with the current (empty) list objects. Both artists and musicInfos
        // are later reassigned rather than filled, so every change is pushed back through
        // updateList.
        artistsAdapter = new ArtistsAdapter(mContext, artists);
        lvArtist.setAdapter(artistsAdapter);
        musicsAdapter = new MusicsAdapter(mContext, musicInfos);
        lvMusic.setAdapter(musicsAdapter);

        lvArtist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches to the track screen first, then loads the tapped artist into it.
                switchMusic();
                tvArtistName.setText(artists.get(position).getArtistName());
                // From here on, the check, select-all and share code all read this artist's track
                // list.
                musicInfos = artists.get(position).getMusicInfos();
                musicsAdapter.updateList(musicInfos);
            }
        });

        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles select-all, then refreshMusicList applies the new state to every track
                // of the open artist.
                isAll = !isAll;
                refreshMusicList();
            }
        });

        lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles one row, then recounts from scratch. For example, with 3 tracks and 2
                // checked the popup shows 2 and isAll is false; checking the third makes 3 == 3,
                // so isAll becomes true. Unchecking down to 0 hides the popup.
                musicInfos.get(position).setCheck(!musicInfos.get(position).isCheck());
                musicsAdapter.updateList(musicInfos);
                int checkNum = 0;
                for (MusicInfo musicInfo : musicInfos) {
                    if (musicInfo.isCheck()) {
                        checkNum++;
                    }
                }
                if (checkNum > 0) {
                    showBottomShare(checkNum);
                    if (checkNum == musicInfos.size()) {
                        isAll = true;
                        ivCheck.setImageResource(R.mipmap.check_select);
                    } else {
                        isAll = false;
                        ivCheck.setImageDrawable(null);
                    }
                } else {
                    isAll = false;
                    ivCheck.setImageDrawable(null);
                    dismissBottomShare();
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back flips the screen to the artists again, and clearing isAll unchecks every
                // track of the artist just left and hides the popup.
                switchMusic();
                isAll = false;
                refreshMusicList();
            }
        });

        tvOpenPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity owns the permission request; the instanceof checks make the
                // tap do nothing under any other host.
                if (connectType == 0) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).getPermissions();
                    }
                } else {
                    if (mContext instanceof FileShareActivity) {
                        ((FileShareActivity) mContext).getPermissions();
                    }
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // The ad count is taken from the artist count before any ad rows are inserted.
                    // The list and the adapter are updated here, never from the scan thread.
                    artists = (List<ArtistInfo>) msg.obj;
                    // Resetting here makes the ads of this load start at index 3 of the fresh
                    // list.
                    resetInsertIndex();
                    // The load is asynchronous; ads are inserted one by one later, from
                    // onRenderSuccess, after the adapter already shows the scanned artists.
                    loadFeedAd(getAdCount(artists.size()));
                    artistsAdapter.updateList(artists);
                    break;
            }
        }
    };

    public void getData() {
        // On Android 6.0 and later the scan runs only when storage permission is granted;
        // otherwise the permission panel replaces the music area. Below 6.0 the scan always runs,
        // and both paths post the result as message 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //权限已经成功赋予，执行操作
                llNotPermission.setVisibility(View.GONE);
                rlMusics.setVisibility(View.VISIBLE);
                //子线程扫描数据
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan result replaces artists wholesale; message 1 hands it to the
                        // UI thread.
                        handler.obtainMessage(1, FileManager.getInstance(mContext).getMusics()).sendToTarget();
                    }
                }).start();
            } else {
                llNotPermission.setVisibility(View.VISIBLE);
                rlMusics.setVisibility(View.GONE);

            }
        } else {
            //子线程扫描数据
            llNotPermission.setVisibility(View.GONE);
            rlMusics.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.obtainMessage(1, FileManager.getInstance(mContext).getMusics()).sendToTarget();
                }
            }).start();
        }
    }

    /**
     * Swaps the artist list and its header (llArtist) with the track list and its header
     * (rlMusic), based on the new isMusic value.
     */
    private void switchMusic() {
        isMusic = !isMusic;
        if (isMusic) {
            lvArtist.setVisibility(View.GONE);
            llArtist.setVisibility(View.GONE);
            lvMusic.setVisibility(View.VISIBLE);
            rlMusic.setVisibility(View.VISIBLE);
        } else {
            lvMusic.setVisibility(View.GONE);
            rlMusic.setVisibility(View.GONE);
            lvArtist.setVisibility(View.VISIBLE);
            llArtist.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies isAll onto every track, syncs the icon, and either shows the popup with the full
     * count or hides it. Calling it with isAll false is how this class clears a selection; for
     * example, with isAll true and 4 tracks the popup shows the count 4.
     */
    private void refreshMusicList() {
        if (isAll) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            ivCheck.setImageDrawable(null);
        }
        if (isAll) {
            for (int i = 0; i < musicInfos.size(); i++) {
                musicInfos.get(i).setCheck(true);
            }
            showBottomShare(musicInfos.size());
        } else {
            for (int i = 0; i < musicInfos.size(); i++) {
                musicInfos.get(i).setCheck(false);
            }
            dismissBottomShare();
        }
        musicsAdapter.updateList(musicInfos);
    }

    /**
     * Built once with the popup and reused; later showBottomShare calls only rewrite the count
     * label.
     */
    View contentView;
    private TextView tvShare;
    private ImageView ivClose;

    /**
     * The first call inflates the popup, wires its buttons and shows it at the bottom, 65 dp high.
     * Later calls only update the count and show it again if it was dismissed.
     */
    private void showBottomShare(final int num) {
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tvShare = contentView.findViewById(R.id.tv_share);
            ivClose = contentView.findViewById(R.id.iv_close);
            tvShare.setText("分享（" + num + "）");
            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the VIP check returns true, the share stops here and the selection
                    // stays as it is.
                    if (MainActivity.checkVipRequirementForSecondTransfer(mContext)) {
                        return;
                    }
                    if (connectType == 0) {
                        // Each checked path is followed by a NUL character, so two checked tracks
                        // give "pathA\0pathB\0".
                        StringBuffer stringBuffer = new StringBuffer();
                        for (MusicInfo musicInfo : musicInfos) {
                            if (musicInfo.isCheck()) {
                                stringBuffer.append(musicInfo.getPath()).append("\0");
                            }
                        }
                        if (stringBuffer.length() > 0) {
                            // Pending paths are stored only when something is checked, but
                            // goWifiDirect runs either way.
                            MainActivity.setPendingFilePaths(stringBuffer.toString());
                        }
                        ((MainActivity) (mContext)).goWifiDirect();
                        // After handing off, every check is cleared and the popup is hidden.
                        isAll = false;
                        refreshMusicList();
                    } else {
                        // On this path the joined string is passed even when empty, and a usage
                        // event is reported before the selection is cleared.
                        StringBuffer stringBuffer = new StringBuffer();
                        for (MusicInfo musicInfo : musicInfos) {
                            if (musicInfo.isCheck()) {
                                stringBuffer.append(musicInfo.getPath()).append("\0");
                            }
                        }
                        ((FileShareActivity) (mContext)).shareFile(stringBuffer.toString());
                        isAll = false;
                        ApiUtils.report("shanchuan_music_transger");
                        refreshMusicList();
                    }
                }
            });
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAll = false;
                    refreshMusicList();
                }
            });
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65.0f), true);
            mPopupWindow.setOutsideTouchable(false);
            // Non-focusable, so taps outside the popup still reach the list beneath it and tracks
            // can be toggled while it is showing.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setContentView(contentView);
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        } else {
            tvShare.setText("分享（" + num + "）");
            if (!mPopupWindow.isShowing()) {
                mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * Stays null until the first showBottomShare; until then, dismissBottomShare does nothing.
     */
    private PopupWindow mPopupWindow;

    /**
     * Does nothing when the popup was never built or is already hidden, so any path may call it.
     */
    private void dismissBottomShare() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    /**
     * Leaving the page clears the selection and hides the popup. The isViewCreated guard skips
     * calls that arrive before the views exist.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isViewCreated) {
            if (!isVisibleToUser) {
                isAll = false;
                refreshMusicList();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup lives in its own window, so it is dismissed here explicitly or it would stay
        // on screen after the view is gone.
        dismissBottomShare();
    }

    /**
     * Rebuilt by initListeners before every load.
     */
    private TTAdNative.FeedAdListener mFeedAdListener;

    private void loadFeedAd(int adCount) {
        // Ads are requested only for non-VIP users when AdManager does not report ad-free mode.
        if (!SharedPUtils.getIsVip(getActivity()) && !AdManager.isAdFree()) {
            int screenWidth = ScreenUtils.getScreenWidth();
            int padding = SizeUtils.dp2px(30); // 左右各15dp

            int width = screenWidth - padding;
            // Integer width divided by 2.5 gives a double. For example, a 1080 px screen with 30
            // dp = 90 px padding gives width 990 and height 396.0.
            double height =  width / 2.5; // 高度为宽度的 1/2.5

            // Requests adCount ads sized width by height. The mediation extras set muted autoplay,
            // video duration bounds and the download-confirm policy for one mediated network.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(ADConstant.CSJ_FEED_ID)
                    .setImageAcceptedSize(width, (int) height)
                    .setExpressViewAcceptedSize(width, (float) height)
                    .setAdCount(adCount)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("key_gdt_video_option", new VideoOption.Builder()
                                    .setAutoPlayMuted(true)
                                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                                    .build())
                            .setExtraObject("key_gdt_min_video_duration", 1000)
                            .setExtraObject("key_gdt_max_video_duration", 2000)
                            .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)
                            .build())
                    .build();

            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getActivity());
            // The listener must exist before loadFeedAd is called, since the call takes the
            // current mFeedAdListener.
            initListeners();
            mTTAdNative.loadFeedAd(adSlot, mFeedAdListener);
        }
    }

    private void initListeners() {
        mFeedAdListener = new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // onError is empty and an empty batch returns here, so a failed load just leaves
                // the list without ads.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                for (TTFeedAd ad : ads) {
                    if (ad == null) {
                        continue;
                    }
                    // 关键步骤：注册 Dislike 事件监听
                    ad.setDislikeCallback(getActivity(), getDislikeCallback());
                    // 获取 Mediation 适配器（关键步骤）
                    MediationNativeManager manager = ad.getMediationManager();
                    // Ads without a mediation manager are skipped and never shown.
                    if (manager == null) {
                        continue;
                    }
                    // 判断是否是 Express 模板广告
                    if (manager.isExpress()) {
                        // Only express ads are rendered and inserted; other ad types from the
                        // batch never reach the list.
                        ad.setExpressRenderListener(new MediationExpressRenderListener() {
                            @Override
                            public void onRenderFail(View view, String msg, int code) {

                            }

                            @Override
                            public void onRenderSuccess(View view, float width, float height, boolean b) {
                                // Each successful render inserts one row, so ads enter the list
                                // one at a time in render order.
                                updateListView(ad);
                            }

                            @Override
                            public void onAdClick() {

                            }

                            @Override
                            public void onAdShow() {

                            }
                        });
                        // Rendering triggers the listener above; nothing is inserted until it
                        // reports success.
                        ad.render();

                    }
                }
            }
        };
    }

    /**
     * Wraps the ad as an ArtistInfo flagged as a feed ad and splices it into the artists list the
     * adapter shows.
     */
    private void updateListView(TTFeedAd ad) {
        insertNewItem(artists, new ArtistInfo(true, ad));
    }

    /**
     * Index in artists where the next ad row goes. It starts at 3 and moves 6 further after each
     * insert, leaving five artist rows between ads. For example, with 20 artists and 3 ads, the
     * ads land at 3, 9 and 15.
     */
    private int nextInsertIndex = 3; // 初始插入点

    /**
     * 安全地向列表插入一个新项。
     *
     * @param currentList 当前的原始数据列表
     * @param newItem     要插入的新 Item
     */
    public void insertNewItem(List<ArtistInfo> currentList, ArtistInfo newItem) {
        // 检查列表大小是否足够，以及插入点是有效的
        if (currentList.size() >= 3 && nextInsertIndex <= currentList.size()) {
            // 在 currentList 中指定位置插入新的 Item
            currentList.add(nextInsertIndex, newItem);

            // 更新下一个插入点
            nextInsertIndex += 6;
        }
        // The adapter is refreshed even when no insert happened. With 5 artists, the first ad goes
        // to index 3, and a second would be dropped because index 9 is past the list's 6 rows.
        artistsAdapter.updateList(currentList);
    }

    /**
     * 当列表数据完全刷新时，需要调用此方法重置插入点
     */
    public void resetInsertIndex() {
        // Must match the field's starting value of 3, so each fresh scan places ads the same way.
        nextInsertIndex = 3;
    }

    /**
     * 获取 Dislike 按钮的回调接口
     */
    private TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        // Any dislike removes every ad row, not only the disliked one.
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // 用户选择 Dislike 后的回调
                // 必须在此处删除广告:
                deleteAdItems(); // 从列表数据中删除广告
            }

            @Override
            public void onCancel() {

            }
        };
    }

    /**
     * 从 List 中删除广告 Item
     */
    private void deleteAdItems() {
        // Walks the same artists list the adapter shows; afterwards only scanned artist rows
        // remain.
        Iterator<ArtistInfo> iterator = artists.iterator();
        while (iterator.hasNext()) {
            ArtistInfo item = iterator.next();
            if (item.isFeedAd) {
                // 调用 Iterator 的 remove() 方法安全删除当前元素
                iterator.remove();
            }
        }
        // 通知 Adapter 刷新列表
        artistsAdapter.updateList(artists);
    }

    /**
     * 根据列表条目数量确定广告位数量
     * @param nonAdItemCount 列表条目数量
     * @return 建议的广告位数量
     */
    public int getAdCount(int nonAdItemCount) {

        // 不足 5 个：1 个广告
        if (nonAdItemCount < 5) {
            return 1;
        }

        // 超过 15 个：3 个广告
        if (nonAdItemCount > 15) {
            return 3;
        }

        // 11 - 15 个：2 个广告
        if (nonAdItemCount > 10) {
            // For example, 4 artists give 1 ad, 12 give 2, 15 give 2 and 16 give 3.
            return 2;
        }

        // 5 - 10 个：1 个广告
        return 1;
    }

}
