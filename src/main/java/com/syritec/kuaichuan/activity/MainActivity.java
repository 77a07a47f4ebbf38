/*
 * Runs the two-tab main screen and gates entry into Wi-Fi direct transfer. initView registers for
 * EventBus, builds the home and mine fragments, and either requests an anonymous token or restores
 * a saved one; only a restored anonymous token triggers getUserinfo at startup. The user-info
 * response sets the login, VIP and payment-pending flags in shared preferences. While a payment is
 * pending, onResume starts a 5-second poll of user info, and onPause and onDestroy stop it. Static
 * pending-file fields let callers stage files that goWifiDirect forwards as extras, and a stored
 * transfer-success flag makes later transfers require login plus VIP.
 */
package com.syritec.kuaichuan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.FragmentTabAdapter;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.fragment.HomeFragment;
import com.syritec.kuaichuan.fragment.MineFragment;
import com.syritec.kuaichuan.utils.AdUtils;
import com.syritec.kuaichuan.utils.VipReminderHelper;
import com.jalbedor.baselibrary.activity.SmBaseActivity;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ad.NewInteractionExpressUtils;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.okpermission.PermissionLauncher;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.login.ui.bean.UserAnonyMousBean;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends KuaiChuanBaseActivity implements SmBaseActivity {

    @BindView(R.id.fl_ad)
    FrameLayout flAd;
    @BindView(R.id.iv_tab_home)
    ImageView ivTabHome;
    @BindView(R.id.iv_tab_mine)
    ImageView ivTabMine;
    @BindView(R.id.iv_close)
    ImageView iv_close;

    /**
     * Set true in onResume and false in onPause; the interstitial checks it 500 ms after being
     * scheduled, so no ad appears if the screen was left in between.
     */
    private boolean isVisibleToUser;
    private Context mContext = this;


    private List<Fragment> fragments;
    private FragmentTabAdapter tabAdapter;
    private int requestPermissionCode = 200;
    private HomeFragment homeFragment;
    /**
     * userToken is filled only on the anonymous path; on the logged-in path only userId is set, so
     * the startup getUserinfo call runs with an anonymous token alone.
     */
    private UserBean.User mUser;
    private String userToken;
    private String userId;

    /**
     * Both storage permissions are requested together by getPermissions, but only the write
     * permission is checked before the request.
     */
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The only permission goWifiDirect checks before opening the transfer screen on Android 6.0
     * and above.
     */
    private static String[] permissionsLocation = {Manifest.permission.ACCESS_FINE_LOCATION};

    // 暂存要传输的文件列表
    private static String pendingFilePaths = null;
    /**
     * Static, so a value staged by any caller outlives this instance; the setters keep at most one
     * of the two fields non-null.
     */
    private static List<FileInfo> pendingFileInfos = null;
    /**
     * Passed to startActivityForResult in showSecondTransferVipDialog and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_LOGIN_FOR_VIP = 1002; // 请求码定义
    /**
     * Poll every 5000 ms for at most 5 * 60 * 1000 = 300000 ms, which is about 60 getUserinfo
     * calls if the pending flag never clears.
     */
    private static final long PAYMENT_REFRESH_INTERVAL_MS = 5000;
    private static final long PAYMENT_REFRESH_DURATION_MS = 5 * 60 * 1000;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper and the poll runnable runs on the UI thread.
     */
    private final Handler paymentRefreshHandler = new Handler();
    private Runnable paymentRefreshRunnable;
    /**
     * Absolute wall-clock deadline, recomputed on every start, so each resume opens a new 5-minute
     * window.
     */
    private long paymentRefreshEndTimestamp;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {

        // Needed for onReceiveMsg to get events; onDestroy removes the registration.
        EventBus.getDefault().register(this);
        homeFragment = new HomeFragment();
        fragments = new ArrayList<>();
        fragments.add(homeFragment);
        fragments.add(new MineFragment());
        // List order fixes the tab indexes: 0 is home and 1 is mine, matching onClicked and
        // OnTabChanged.
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.fl_layout);

        // A saved login means the user info is stored locally; otherwise the saved anonymous token
        // decides whether a device registration is needed.
        if (!SharedPUtils.getUserSuccess(this)) {
            //是否请求过匿名登录
            if (TextUtils.isEmpty(SharedPUtils.getString(this, "userOfflinetoken"))) {
                // Asynchronous, so userToken is still null at the check below and the first launch
                // fetches no user info; the saved token is used on the next start.
                userAnonyMousLogins();
            } else {
                userToken = SharedPUtils.getString(this, "userOfflinetoken");
                userId = SharedPUtils.getString(this, "userMemberId");
            }
        } else {
            mUser = SharedPUtils.getUserLogin(this);
            if (mUser != null) {
                userId = mUser.getUserid();
            }
        }


        // Only reached with a token when the anonymous token was read from preferences above.
        if (userToken != null && !userToken.equals("")) {
            getUserinfo(userToken);
        }

        // 延迟显示 VIP 提醒弹窗
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndShowVipReminder();
            }
        }, 1000); // 延迟 1 秒显示
    }


    /**
     * The positive button sends logged-in users straight to the VIP page and everyone else to the
     * login screen; the negative button only closes the dialog.
     */
    private void showVipDialog() {
        MyAlertDialog dialog = new MyAlertDialog(this).builder();
        dialog.setTitle("友情提示");
        dialog.setMsg("开通VIP可获得更多特权。\n极简无广告。\n优先客服服务。\n尊享VIP标识。");
        dialog.setPositiveButton("去看看", v -> {
            if (SharedPUtils.getUserSuccess(mContext)) {
                // 已登录用户，直接打开会员页面
                Intent intent = new Intent(mContext, MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                startActivity(intent);
            } else {
                // 未登录用户，跳转登录页面
                startActivity(new Intent(mContext, com.jalbedor.login.ui.UserLoginActivity.class));
            }
        });
        dialog.setNegativeButton("取消", v -> {
        });
        dialog.show();
    }


    @Override
    public void bindView() {
        // Every tab change re-runs both ad checks, resets both icons to outline, then fills the
        // icon of the selected tab.
        tabAdapter.setOnTabChangeListener(new FragmentTabAdapter.OnTabChangeListener() {
            @Override
            public void OnTabChanged(int index) {
                showScreenAd();
                showBannerAd();
                ivTabHome.setImageResource(R.mipmap.main_home);
                ivTabMine.setImageResource(R.mipmap.main_mine);
                // Any index other than 0 or 1 leaves both icons in outline form.
                switch (index) {
                    case 0:
                        ivTabHome.setImageResource(R.mipmap.main_home_fill);
                        break;
                    case 1:
                        ivTabMine.setImageResource(R.mipmap.main_mine_fill);
                        break;
                }
            }
        });
    }


    @Override
    protected void onResume() {//返回首页时，可见
        super.onResume();
        // Must be set before showScreenAd, whose delayed runnable reads this flag.
        isVisibleToUser = true;
        showScreenAd();
        showBannerAd();
        // The poll resumes only while the pending flag is set; getUserinfo clears it once an
        // active VIP expiry comes back.
        if (SPUtils.getInstance().getBoolean("payment_pending", false)) {
            startPaymentStatusRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisibleToUser = false;
        // Stopping here means the poll runs only while the screen is visible; the next onResume
        // restarts it with a fresh deadline.
        stopPaymentStatusRefresh();
    }

    /**
     * Returns at once for VIP or ad-free users; otherwise waits 500 ms and chooses the interval
     * constant for showExpressAdByDay from AdManager.isOverAuditTime.
     */
    private void showScreenAd() {
        //VIP用户或免广告时不显示
        if (SharedPUtils.getIsVip(this) || AdManager.isAdFree()) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //如果是可见的，才能显示
                if (isVisibleToUser) {
                    //判断所用设备的时间，与开启广告的时间关系
                    if (AdManager.isOverAuditTime("2025年11月19日14时")) {
                        //审核期结束后
                        NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_MIN_DURATION);
                    } else {
                        //审核期内
                        NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_AUDITING_DURATION);
                    }
                }
            }
        }, 500);
    }


    private void showBannerAd() {
        // The class simple name is passed as the screen key, along with the banner container and
        // its close button.
        AdUtils.showBannerAd(this, getClass().getSimpleName(), flAd, iv_close);
    }


    //消息推送
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage event) {
        // Only the "hide_ad" message acts, emptying the banner container; every other message is
        // ignored.
        if (event.getMessage().equals("hide_ad")) {
            flAd.removeAllViews();
        }
    }


    @OnClick({R.id.ll_tab_home, R.id.ll_tab_mine, R.id.ll_tab_transfer})
    public void onClicked(View view) {
        // The transfer tab changes no fragment; it leaves this screen through goWifiDirect.
        switch (view.getId()) {
            case R.id.ll_tab_home:
                tabAdapter.setCurrentFragment(0);
                break;
            case R.id.ll_tab_mine:
                tabAdapter.setCurrentFragment(1);
                break;

            case R.id.ll_tab_transfer:

                goWifiDirect();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopPaymentStatusRefresh();
    }

    /**
     * 跳转到WiFi直连页
     */
    public void goWifiDirect() {
        // The VIP gate runs before any permission check; a true result means the membership dialog
        // is already showing, so the transfer screen is not opened.
        if ("com.syritec.kuaichuan".equals(getPackageName()) && checkVipRequirementForSecondTransfer(this)) {
            return; // 已经显示了VIP提示，不继续执行
        }
        // Android 6.0 及以上需要申请定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Counts granted entries; with one permission in the array, lengthSuc ends at 0 or 1.
            int lengthSuc = 0;
            for (String str : permissionsLocation) {
                //验证是否许可权限
                if (ContextCompat.checkSelfPermission(mContext, str) == PackageManager.PERMISSION_GRANTED) {
                    lengthSuc++;
                }
            }
            if (lengthSuc < permissionsLocation.length) {
                // 没有定位权限，申请位置权限
                new PermissionLauncher().with(this, 102)
                        .granted(() -> {
                            Intent intent = new Intent(mContext, WiFiDirectActivity.class);
                            // 将待传输的文件信息传递到WiFi直连页面
                            if (pendingFilePaths != null) {
                                intent.putExtra("filePaths", pendingFilePaths);
                            }
                            if (pendingFileInfos != null) {
                                intent.putExtra("fileInfos", (Serializable) pendingFileInfos);
                            }
                            startActivity(intent);
                        })
                        .denied(rejectPermissionList -> {

                        }).request(permissionsLocation, new String[]{"需要位置权限"
                        }, new String[]{"位置权限用于识别附近的手机。"
                        });
            } else {
                // 已拥有定位权限，直接跳转并传递文件信息
                Intent intent = new Intent(mContext, WiFiDirectActivity.class);
                if (pendingFilePaths != null) {
                    intent.putExtra("filePaths", pendingFilePaths);
                }
                if (pendingFileInfos != null) {
                    intent.putExtra("fileInfos", (Serializable) pendingFileInfos);
                }
                startActivity(intent);
            }
        } else {
            // Android 6.0以下，直接跳转并传递文件信息
            Intent intent = new Intent(mContext, WiFiDirectActivity.class);
            if (pendingFilePaths != null) {
                intent.putExtra("filePaths", pendingFilePaths);
            }
            if (pendingFileInfos != null) {
                intent.putExtra("fileInfos", (Serializable) pendingFileInfos);
            }
            startActivity(intent);
        }
    }

    /**
     * homeFragment.getData runs only once the write-storage permission is held, either at once or
     * from the grant callback with request code 101; a denial leaves the data unloaded.
     */
    public void getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //验证是否许可权限
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                homeFragment.getData();
            } else {
                new PermissionLauncher().with(this, 101)
                        .granted(() -> homeFragment.getData())
                        .denied(rejectPermissionList -> {

                        }).request(permissions, new String[]{"需要存储权限"
                        }, new String[]{"存储权限用于读取手机上的图片、视频、音乐和文件。"
                        });
            }
        } else {
            homeFragment.getData();
        }
    }

    /**
     * Registers the device with its Android ID and package name; a failed request or a non-200
     * code saves nothing, so the next launch tries again.
     */
    public void userAnonyMousLogins() {
        HashMap<String, String> postmap = new HashMap<>();
        postmap.put("deviceId", AppUtilsDevices.getAndroidId(this));
        postmap.put("pkgname", AppUtils.getAppPackageName());

        OkHttpUtils
                .post()
                .url("https://service.example/user/DeviceRegist")
                .params(postmap)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                if (!TextUtils.isEmpty(response)) {
                    UserAnonyMousBean userAnonyMousBean = GsonUtils.fromJson(response, UserAnonyMousBean.class);

                    if (userAnonyMousBean != null) {
                        if (userAnonyMousBean.getCode() == 200) {
                            userToken = userAnonyMousBean.getToken();
                            userId = userAnonyMousBean.getUserid();
                            //保存用户的匿名token到本地
                            SharedPUtils.putString(MainActivity.this, "userOfflinetoken", userToken);
                            SharedPUtils.putString(MainActivity.this, "userMemberId", userId);

                        }
                    }
                }
            }
        });


    }

    /**
     * Walk of the response: expired token clears the login flag only; empty VIP expiry changes
     * nothing; expired VIP clears both VIP flags; otherwise expiry, VIP flag and name are stored,
     * lifetime is set when DateTimeSPYear agrees, and the payment poll ends.
     */
    public void getUserinfo(String token) {
        OkHttpUtils
                .get()
                .url("https://service.example/user/GetUserInfo")
                .addParams("token", token)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                if (!TextUtils.isEmpty(response)) {
                    Log.i("mrs", "GetUserInfo " + response);
                    UserInfoBean userInfoBean = null;

                    // A malformed body leaves userInfoBean null, so every flag keeps its stored
                    // value.
                    try {
                        userInfoBean = GsonUtils.fromJson(response, UserInfoBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (userInfoBean != null) {
                        if (userInfoBean.getDetail() != null) {
                            if (!TextUtils.isEmpty(userInfoBean.getDetail().getTokenExpired())) {
                                //token是否过期
                                if (AppUtilsDevices.DateTimeSP(userInfoBean.getDetail().getTokenExpired())) {
                                    // Only the login flag is cleared here; the stored VIP flags
                                    // are left as they are.
                                    SharedPUtils.setUserSuccess(MainActivity.this, false);
                                } else {
                                    if (!TextUtils.isEmpty(userInfoBean.getDetail().getVIPExpired())) {
                                        if (AppUtilsDevices.DateTimeSP(userInfoBean.getDetail().getVIPExpired())) {
                                            SharedPUtils.setIsVip(MainActivity.this, false);
                                            SharedPUtils.setIsVipLife(MainActivity.this, false);
                                        } else {
                                            SharedPUtils.setVipExpire(MainActivity.this, userInfoBean.getDetail().getVIPExpired());
                                            SharedPUtils.setIsVip(MainActivity.this, true);
                                            String vipName = "您已经是" + userInfoBean.getDetail().getVIPLevelName();
                                            SharedPUtils.setVipName(MainActivity.this, vipName);
                                            // The lifetime flag is set true only here and cleared
                                            // only in the expired branch above.
                                            if (AppUtilsDevices.DateTimeSPYear(userInfoBean.getDetail().getVIPExpired())) {
                                                SharedPUtils.setIsVipLife(MainActivity.this, true);
                                            }
                                            // Clearing the flag also ends a poll whose runnable is
                                            // already queued, because the runnable re-reads this
                                            // flag on each tick.
                                            SPUtils.getInstance().put("payment_pending", false);
                                            stopPaymentStatusRefresh();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        });
    }

    private void startPaymentStatusRefresh() {
        // Cancels any earlier chain first, so at most one poll runnable is ever queued.
        stopPaymentStatusRefresh();
        String tokenToUse = SharedPUtils.getString(this, "userOfflinetoken");
        // A logged-in user's token overrides the anonymous one; with neither, no poll starts.
        if (SharedPUtils.getUserSuccess(this)) {
            UserBean.User user = SharedPUtils.getUserLogin(this);
            if (user != null) {
                tokenToUse = user.getToken();
            }
        }
        if (TextUtils.isEmpty(tokenToUse)) {
            return;
        }
        final String pollToken = tokenToUse;
        paymentRefreshEndTimestamp = System.currentTimeMillis() + PAYMENT_REFRESH_DURATION_MS;
        paymentRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-read on every tick so that a getUserinfo response clearing it stops the loop.
                boolean shouldContinue = SPUtils.getInstance().getBoolean("payment_pending", false);
                if (!shouldContinue) {
                    stopPaymentStatusRefresh();
                    return;
                }

                // The request is asynchronous; its result is only seen on the next tick, up to 5
                // seconds later.
                getUserinfo(pollToken);

                // Started at time t, requests go out at t, t+5 s, t+10 s and so on; the first tick
                // at or past t+300 s still sends its request, then stops.
                if (System.currentTimeMillis() < paymentRefreshEndTimestamp) {
                    paymentRefreshHandler.postDelayed(this, PAYMENT_REFRESH_INTERVAL_MS);
                } else {
                    stopPaymentStatusRefresh();
                }
            }
        };
        // The first check runs on the next main-thread pass rather than after a 5-second wait.
        paymentRefreshHandler.post(paymentRefreshRunnable);
    }

    private void stopPaymentStatusRefresh() {
        // Nulling the field after removing the callbacks makes repeated calls, including the one
        // inside the runnable, do nothing.
        if (paymentRefreshRunnable != null) {
            paymentRefreshHandler.removeCallbacks(paymentRefreshRunnable);
            paymentRefreshRunnable = null;
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Only logs: 253 marks a received file and 255 a sent file; other codes are ignored.
        switch (msg.what) {
            case 253:
                Log.i("MainActivity", "文件接收成功");
                break;
            case 255:
                Log.i("MainActivity", "文件发送成功");
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "";
    }

    private void checkAndShowVipReminder() {
        // Runs from the delayed runnable posted in initView.
        VipReminderHelper.showReminderDialog(this);
    }

    @Override
    public boolean isOpenAd() {
        // Ads stay on for non-VIP users or when the "is_open_ad" flag is set; a VIP user without
        // that flag gets false.
        if(SPStaticUtils.getBoolean("is_open_ad")||!SharedPUtils.getIsVip(Utils.getApp())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 设置待传输文件路径（供外部调用）
     */
    public static void setPendingFilePaths(String filePaths) {
        // Setting one form clears the other, so goWifiDirect attaches at most one of the two
        // extras.
        pendingFilePaths = filePaths;
        pendingFileInfos = null; // 清空FileInfo列表
    }

    /**
     * 设置待传输文件信息列表（供外部调用）
     * @param fileInfos 文件信息列表
     */
    public static void setPendingFileInfos(List<FileInfo> fileInfos) {
        pendingFileInfos = fileInfos;
        pendingFilePaths = null; // 清空文件路径
    }

    /**
     * 清除待传输文件（供外部调用）
     */
    public static void clearPendingFiles() {
        // Both forms are cleared together; goWifiDirect then opens the transfer screen with no
        // file extras.
        pendingFilePaths = null;
        pendingFileInfos = null;
    }

    /**
     * 获取待传输文件路径（供外部调用）
     */
    public static String getPendingFilePaths() {
        return pendingFilePaths;
    }

    /**
     * 获取待传输文件信息列表（供外部调用）
     */
    public static List<FileInfo> getPendingFileInfos() {
        // Returns the stored reference itself, so a caller's changes to the list are what
        // goWifiDirect later sends.
        return pendingFileInfos;
    }

    /**
     * 检查第二次传输的VIP会员要求
     * 规则：检查是否有传输成功记录，如果有，检查登录状态和VIP状态
     * 只适用于"com.syritec.kuaichuan"包名
     * @param context 上下文
     * @return true 表示需要显示VIP提示，false 表示不需要
     */
    public static boolean checkVipRequirementForSecondTransfer(Context context) {
        // 只适用于指定包名
        // 如果context为null，按指定包名处理
        if (context != null && !"com.syritec.kuaichuan".equals(context.getPackageName())) {
            // A null context skips the package check and goes on as if the package matched.
            return false;
        }

        // 检查是否有传输成功记录（标记为第二次或以上传输）
        boolean hasTransferSuccess = SPUtils.getInstance().getBoolean("trans_success", false);

        // Trace: no "trans_success" flag gives false; the flag with a logged-in VIP gives false;
        // the flag with either missing shows the dialog and returns true.
        if (hasTransferSuccess) {
            boolean isLoggedIn = SharedPUtils.getUserSuccess(context);
            boolean isVip = SharedPUtils.getIsVip(context);
            if (!isLoggedIn || !isVip) {
                // 弹出VIP提示
                showSecondTransferVipDialog(context);
                return true;
            }
        }
        return false;
    }

    /**
     * 显示第二次传输VIP提示弹窗
     * @param context 上下文
     */
    public static void showSecondTransferVipDialog(Context context) {
        // Login state is captured when the dialog is built, so the button routes by the state at
        // show time.
        boolean isLoggedIn = SharedPUtils.getUserSuccess(context);
        new MyAlertDialog(context)
                .builder()
                .setTitle("会员提醒")
                .setMsg("您的免费传输次数已经用完，请登录并开通会员畅享无限次、免广告的极速传输！")
                .setPositiveButton("立即开通", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isLoggedIn) {
                            // 未登录，跳转到登录页面
                            // 使用 startActivityForResult 监听登录结果，登录成功后跳转到VIP页面
                            Log.d("MainActivity", "========== MainActivity.showSecondTransferVipDialog 跳转到登录页面 ==========");
                            Log.d("MainActivity", "直接使用 Intent 跳转，未调用 UserLoginActivity.login()");
                            Intent intent = new Intent(context, com.jalbedor.login.ui.UserLoginActivity.class);
                            // An empty app-id string, non-fullscreen mode and the needGoToVip flag
                            // are the extras passed to the login screen.
                            intent.putExtra("user_WxAppid", ""); // 传递空字符串
                            intent.putExtra("isFullScreen", false);
                            intent.putExtra("needGoToVip", true); // 标记从VIP弹窗跳转

                            // Only an Activity can get the result back; from any other context the
                            // login screen starts without a result, so onActivityResult never
                            // opens the VIP page.
                            if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, REQUEST_LOGIN_FOR_VIP);
                            } else {
                                // 如果不是Activity，直接启动
                                context.startActivity(intent);
                            }
                        } else {
                            // 已登录，打开VIP页面
                            Intent vipIntent = new Intent(context, MemberVipActivity.class);
                            // Same extra as the other VIP-page entries on this screen.
                            vipIntent.putExtra("kfNumber", "kefusj0");
                            context.startActivity(vipIntent);
                        }
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 取消操作，不执行任何操作
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MainActivity", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Other request codes pass through with only the log line.
        if (requestCode == REQUEST_LOGIN_FOR_VIP) {
            // 从登录页面返回，检查是否需要跳转到VIP页面
            boolean isLoggedIn = SharedPUtils.getUserSuccess(this);
            Log.d("MainActivity", "登录返回: resultCode=" + resultCode + ", isLoggedIn=" + isLoggedIn);

            // Both RESULT_OK and the stored login flag are needed; a cancelled or failed login
            // opens nothing.
            if (resultCode == RESULT_OK && isLoggedIn) {
                // 登录成功，检查VIP页面是否已经打开
                boolean vipAlreadyOpened = false;
                if (data != null) {
                    // The login screen can report that it already opened the VIP page, which stops
                    // a second copy from starting.
                    vipAlreadyOpened = data.getBooleanExtra("vipAlreadyOpened", false);
                }

                Log.d("MainActivity", "vipAlreadyOpened=" + vipAlreadyOpened);

                // 如果VIP页面还没有打开，才跳转到VIP页面
                if (!vipAlreadyOpened) {
                    Log.d("MainActivity", "跳转到VIP页面");
                    Intent vipIntent = new Intent(this, MemberVipActivity.class);
                    vipIntent.putExtra("kfNumber", "kefusj0");
                    startActivity(vipIntent);
                } else {
                    Log.d("MainActivity", "VIP页面已打开，不重复跳转");
                }
            } else {
                Log.d("MainActivity", "登录未成功或被取消，不跳转到VIP页面");
            }
        }

    }
}
