/*
 * Lists installed apps in a selectable grid and shares the checked ones through a bottom popup.
 * The list is loaded on a background thread only when the stored "hasAppsInfoPermission" flag is
 * true or the user taps the load button. It arrives through the handler, which replaces appInfos
 * on the main thread. Every click path updates the check flags on the AppInfo objects in appInfos,
 * redraws through the adapter, and opens or closes the share popup. Sharing sends the checked file
 * paths either to MainActivity's Wi-Fi Direct flow or to FileShareActivity, depending on
 * connectType.
 */
package com.syritec.kuaichuan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.adapter.AppsAdapter;
import com.syritec.kuaichuan.bean.AppInfo;
import com.syritec.kuaichuan.utils.DisplayUtil;
import com.syritec.kuaichuan.utils.FileManager;
import com.jalbedor.baselibrary.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用信息列表
 */
public class AppsFragment extends Fragment {

    /**
     * Fields bound by ButterKnife in onCreateView. They are valid only after bind has run.
     */
    @BindView(R.id.ll_all)
    LinearLayout llAll;
    @BindView(R.id.gv_apps)
    GridView gvApps;
    @BindView(R.id.rl_recommend)
    RelativeLayout rlRecommend;
    @BindView(R.id.view_recommend)
    View viewRecommend;
    @BindView(R.id.iv_recommend)
    ImageView ivRecommend;
    @BindView(R.id.tv_apps_count)
    TextView tvAppsCount;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.fl_ad)
    FrameLayout flAd;
    private AppsAdapter appsAdapter;

   /**
    * The list shared by the adapter, the grid click handler and the share button. The handler
    * swaps in a new instance, so code reads the field each time instead of caching the list.
    */
   List<AppInfo> appInfos = new ArrayList<>();
    //是否选择全部
    private boolean isAll = false;
    /**
     * Set at the end of onCreateView. It stops setUserVisibleHint from touching views before they
     * are bound.
     */
    private boolean isViewCreated = false;
    private Context mContext;
    /**
     * 0 sends shared paths through MainActivity.goWifiDirect. Any other value uses
     * FileShareActivity.shareApkFile.
     */
    private int connectType=0;//0 WiFiDirect
    private View contentView;
    /**
     * Created lazily on the first showBottomShare and reused after that. contentView, tvShare and
     * ivClose belong to it.
     */
    private PopupWindow mPopupWindow;
    private ImageView ivClose;
    private TextView tvShare;

    @BindView(R.id.rl_permission) RelativeLayout rl_permission;
    @BindView(R.id.tv_auth) TextView tv_auth;
    @BindView(R.id.tv_getAppList) TextView tv_getAppList;
    @BindView(R.id.ll_get_apps_permission) LinearLayout ll_get_apps_permission;

    public AppsFragment() {

    }

    /**
     * Lets the host choose the share route through connectType. The no-argument constructor keeps
     * the default of 0.
     */
    public AppsFragment(int conType) {
        connectType=conType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_apps,container,false);

        mContext = getContext();
        // Binding must come before initView, which uses the bound views.
        ButterKnife.bind(this, view);
        initView();
        isViewCreated = true;
        return view;
    }

    private void initView() {
        // Loads right away only if permission was recorded earlier. Otherwise the grid stays empty
        // until the user taps tv_getAppList.
        if (SPUtils.getInstance().getBoolean("hasAppsInfoPermission")){
            getData();
        }
        refreshPermission();
        // The adapter starts with the current list, which is usually still empty because getData
        // runs asynchronously. The handler fills it later.
        appsAdapter = new AppsAdapter(mContext, appInfos);
        gvApps.setAdapter(appsAdapter);
        // Shows the count at creation, often 0. The handler resets the text when the list arrives.
        tvAppsCount.setText("应用（" + appInfos.size() + "）");
        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap inverts select-all. refreshPackageList then checks or unchecks every
                // item and opens or closes the popup.
                isAll = !isAll;
                refreshPackageList();
            }
        });

        gvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Toggles one item, then recounts the checked items to keep the select-all icon
                // and popup in sync. For example, with 5 apps and all 5 checked, isAll becomes
                // true. With 3 of 5 checked, isAll is false and the icon is cleared.
                appInfos.get(position).setCheck(!appInfos.get(position).isCheck());
                appsAdapter.updateList(appInfos);
                int selCount = 0;
                for (AppInfo appInfo : appInfos) {
                    if (appInfo.isCheck()) {
                        selCount++;
                    }
                }
                if (selCount>0){
                    showBottomShare(selCount);
                    if (selCount==appInfos.size()){
                        isAll=true;
                        ivCheck.setImageResource(R.mipmap.check_select);
                    }else {
                        isAll=false;
                        ivCheck.setImageDrawable(null);
                    }
                }else {
                    // With nothing checked, the popup is hidden, but isAll and the icon are left
                    // as they are.
                    dismissBottomShare();
                }
            }
        });
        ivRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the banner lasts only until onResume, which sets visibility again from
                // the stored flags.
                rlRecommend.setVisibility(View.GONE);
                viewRecommend.setVisibility(View.GONE);
            }
        });

        // Loads the list and starts once-per-second permission polling. rl_permission is shown and
        // then hidden again after 1000 * 15 = 15000 ms.
        tv_getAppList.setOnClickListener(v-> {
            getData();
            startTask();
            rl_permission.setVisibility(View.VISIBLE);
            handler.postDelayed(()-> rl_permission.setVisibility(View.GONE),1000*15);
        });
        // Opens this app's system settings page so the user can grant the permission.
        tv_auth.setOnClickListener(v-> AppUtils.launchAppDetailsSettings());
    }

    /**
     * Shows the grid when the stored flag is true, and the permission prompt otherwise. When the
     * flag is true it also calls stopTask.
     */
    private void refreshPermission() {
        if (SPUtils.getInstance().getBoolean("hasAppsInfoPermission")){
            stopTask();
            ll_get_apps_permission.setVisibility(View.GONE);
            gvApps.setVisibility(View.VISIBLE);
        }else {
            ll_get_apps_permission.setVisibility(View.VISIBLE);
            gvApps.setVisibility(View.GONE);
        }
    }

    /**
     * Message 1 comes from the loader thread in getData with the new list. The list is swapped in,
     * and the grid and the count are redrawn, here on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Replaces the field with the loaded list. Items checked in the old list do not
                // carry over unless the loader returns the same objects.
                appInfos = (List<AppInfo>) msg.obj;
                appsAdapter.updateList(appInfos);
                tvAppsCount.setText("应用（" + appInfos.size() + "）");
            }
        }
    };

    private Runnable runnable;

    /**
     * Posts a runnable that calls refreshPermission and then reposts itself every 1000 ms.
     * stopTask, called first, removes any earlier instance.
     */
    public void startTask(){
        // 先停掉已在轮询的任务，避免重复轮询
        stopTask();
        runnable = new Runnable() {
            @Override
            public void run() {
                refreshPermission();
                handler.postDelayed(this,1000);
            }
        };
        handler.post(runnable);
    }

    public void stopTask(){
        // Removes only the runnable currently stored in the field.
        handler.removeCallbacks(runnable);
    }

    /**
     * Each call starts a new thread. The main thread receives the result as message 1 and never
     * touches appInfos from the worker thread.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取所有已经安装了的 APP，列表在主线程换上
                handler.obtainMessage(1, FileManager.getInstance(mContext).getPackageList()).sendToTarget();
            }
        }).start();
    }

    /**
     * 按全选状态刷新列表勾选
     */
    private void refreshPackageList() {
        // Applies isAll to the icon, to every item's check flag and to the popup. The share
        // button, the close button and leaving the tab use it to clear the selection.
        if (isAll) {
            ivCheck.setImageResource(R.mipmap.check_select);
        } else {
            ivCheck.setImageDrawable(null);
        }
        if (isAll) {
            for (int i = 0; i < appInfos.size(); i++) {
                appInfos.get(i).setCheck(true);
            }
            // With select-all, the popup count equals the list size.
            showBottomShare(appInfos.size());
        } else {
            for (int i = 0; i < appInfos.size(); i++) {
                appInfos.get(i).setCheck(false);
            }
            dismissBottomShare();
        }

        appsAdapter.updateList(appInfos);
    }

    /**
     * The first call builds the popup and its listeners and shows it. Later calls only update the
     * count text and show the popup again if it was dismissed.
     */
    private void showBottomShare(int selectCount) {
        if (mPopupWindow == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_share, null);
            tvShare = contentView.findViewById(R.id.tv_share);
            ivClose = contentView.findViewById(R.id.iv_close);
            tvShare.setText("分享（" + selectCount + "）");
            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If MainActivity reports that a VIP requirement blocks this transfer, the
                    // share does nothing and the selection stays.
                    if (MainActivity.checkVipRequirementForSecondTransfer(mContext)) {
                        return;
                    }
                    if (connectType == 0) {
                        // Checked file paths are joined, each followed by a NUL character, e.g.
                        // "a.apk\0b.apk\0".
                        StringBuffer packageNames = new StringBuffer();
                        for (AppInfo packageInfo : appInfos) {
                            if (packageInfo.isCheck()) {
                                packageNames.append(packageInfo.getFilePath());
                                packageNames.append("\0");
                            }
                        }
                        // With no path, no pending paths are set, but goWifiDirect is still
                        // called.
                        if (packageNames.length() > 0) {
                            MainActivity.setPendingFilePaths(packageNames.toString());
                        }
                        ((MainActivity) mContext).goWifiDirect();
                        // Clearing select-all unchecks everything and closes the popup after
                        // handing off the paths.
                        isAll = false;
                        refreshPackageList();
                    } else {
                        StringBuffer packageNames = new StringBuffer();
                        List<AppInfo> packageNamesList = new ArrayList<>();
                        for (AppInfo packageInfo : appInfos) {
                            if (packageInfo.isCheck()) {
                                packageNamesList.add(packageInfo);
                                packageNames.append(packageInfo.getFilePath());
                                packageNames.append("\0");
                            }
                        }

                        ((FileShareActivity) mContext).shareApkFile(packageNames.toString(), packageNamesList);

                        // 上报应用传输
                        ApiUtils.report("shanchuan_app_transfer");

                        isAll = false;
                        refreshPackageList();
                    }

                }
            });
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAll = false;
                    refreshPackageList();
                }
            });
            // 65 dp high and full width. Focusable is passed as true here, but the next lines set
            // it to false so the fragment below keeps receiving input.
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mContext, 65), true);
            // 点击窗口外部不消失
            mPopupWindow.setOutsideTouchable(false);
            // 不获取焦点
            mPopupWindow.setFocusable(false);
            mPopupWindow.setContentView(contentView);
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        } else {
            // The text is updated on every later call because the listeners were attached only
            // once.
            tvShare.setText("分享（" + selectCount + "）");
            if (!mPopupWindow.isShowing()) {
                mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    private void dismissBottomShare() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the tab clears the whole selection, which also hides the popup.
        if (isViewCreated && !isVisibleToUser) {
            isAll = false;
            refreshPackageList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The recommend banner is hidden when "isRecommend" is true or "IndividuationAd" equals 1.
        // Otherwise it is shown on every resume.
        if(SPStaticUtils.getBoolean("isRecommend")||SPStaticUtils.getInt("IndividuationAd")==1){
            rlRecommend.setVisibility(View.GONE);
            viewRecommend.setVisibility(View.GONE);
        }
        else {
            rlRecommend.setVisibility(View.VISIBLE);
            viewRecommend.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the permission polling while the fragment is not in the foreground.
        stopTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the popup, which was shown against the fragment's views, when those views are
        // destroyed.
        dismissBottomShare();
    }
}
