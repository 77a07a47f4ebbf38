/*
 * Builds the account and settings screen: onCreateView inflates the layout, binds the views
 * through ButterKnife, registers on EventBus and calls initView, which attaches each row's click
 * handler and paints the login and VIP state. refreshLoginInfo is the one place that turns the
 * stored SharedPUtils flags and the is_open_ad preference into visibility and images. It runs
 * after logout, after a login event and after a server VIP refresh. onResume asks the server for
 * token and VIP expiry only while the stored VIP flag is false, writes the results back to
 * SharedPUtils, then repaints. The VIP button starts login with a request code when signed out,
 * and onActivityResult opens the VIP page only when that login returned OK and also left the
 * stored login flag set.
 */
package com.syritec.kuaichuan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.IndividuationActivity;
import com.syritec.kuaichuan.activity.MemberVipActivity;
import com.syritec.kuaichuan.activity.SuggestionActivity;
import com.syritec.kuaichuan.activity.UserLoginActivity;
import com.syritec.kuaichuan.bean.UserIsFreeBean;
import com.syritec.kuaichuan.utils.CleanDataUtils;
import com.syritec.kuaichuan.utils.DeviceUtil;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.UserInfoBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Objects;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends Fragment {

    @BindView(R.id.iv_avatar)
    ImageView ivAvatar;
    @BindView(R.id.tv_device_name)
    TextView tvDeviceName;
    @BindView(R.id.ll_cache)
    LinearLayout llCache;
    @BindView(R.id.tv_size)
    TextView tvSize;
    @BindView(R.id.ll_agreement)
    LinearLayout llAgreement;
    @BindView(R.id.ll_privacy)
    LinearLayout llPrivacy;
    @BindView(R.id.ll_feedback)
    LinearLayout llFeedback;
    @BindView(R.id.ll_user)
    LinearLayout llUser;
    @BindView(R.id.iv_open_vip)
    ImageView ivOpenVip;
    @BindView(R.id.tv_logout)
    TextView tvLogout;
    @BindView(R.id.tv_wirteoff)
    TextView tvWirteoff;
    @BindView(R.id.iv_vip_icon)
    ImageView ivVipIcon;
    @BindView(R.id.ll_individuation)
    LinearLayout llIndividuation;
    @BindView(R.id.ll_ipc)
    LinearLayout llIcp;
    @BindView(R.id.ll_ad_free)
    LinearLayout ll_ad_free;
    @BindView(R.id.tv_ipc)
    TextView tv_ipc;
    @BindView(R.id.ll_contact_us)
    LinearLayout llContactUs;
    /**
     * Captured in onCreateView before initView runs. Every click handler, preference read and
     * network callback below reads it, so it is null until the view is first created.
     */
    private Context mContext;
    /**
     * Filled only by getUserIsFree from the server response. A request error sets isLogin and
     * isOpen to false, a parse error sets all three to false, and an empty response leaves them as
     * they were.
     */
    private boolean isLogin, isOpen, isShowicon;

    /**
     * Reads the Wi-Fi MAC through WifiManager and strips the colons, so "aa:bb:cc:dd:ee:ff"
     * becomes "aabbccddeeff". A null address yields the empty string rather than null. The body is
     * the same as getMacAddress below.
     */
    public static String getMacAddress1(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();
        if (macAddress == null) {
            return "";
        }
        macAddress = macAddress.replace(":", "");
        return macAddress;
    }

    /**
     * Runs once per view creation, after binding. It sets fixed texts, decides the VIP button's
     * visibility, paints login state and cache size, then attaches one listener per row.
     */
    private void initView() {
        tv_ipc.setText("备案号：沪ICP备2021035225号-2A");
        // The VIP entry's visibility is set only here. refreshLoginInfo only swaps its image, so
        // this choice holds for the life of the view.
        if (SPStaticUtils.getBoolean("is_open_ad")) {
            ivOpenVip.setVisibility(View.VISIBLE);
        } else {
            ivOpenVip.setVisibility(View.GONE);
        }
        refreshLoginInfo();
        clearData();

        llCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "清理完成", Toast.LENGTH_SHORT).show();
                // Clears caches through CleanDataUtils, then reads the total again so the label
                // shows what is left. requireNonNull throws if the fragment is detached when the
                // row is tapped.
                CleanDataUtils.clearAllCache(Objects.requireNonNull(getContext()));
                String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
                tvSize.setText(totalCacheSize);
            }
        });

        llAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement and privacy rows share startPrivacyActivity and differ only in the
                // title string they pass.
                CommonUtils.startPrivacyActivity(mContext, "用户协议");
            }
        });

        llPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startPrivacyActivity(mContext, "隐私政策");
            }
        });

        llFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SuggestionActivity.class);
                // SuggestionActivity gets a fixed kfNumber extra. The VIP page below gets a
                // different fixed value under the same key.
                intent.putExtra("kfNumber", "客服号");
                startActivity(intent);
            }
        });

        llUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens login only when not already signed in; a tap while signed in does nothing.
                if (!SharedPUtils.getUserSuccess(mContext)) {
                    Intent intent = new Intent(mContext, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        ivOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否已登录
                if (SharedPUtils.getUserSuccess(mContext)) {
                    // 已登录，直接跳转到VIP页面
                    Intent intent = new Intent(mContext, MemberVipActivity.class);
                    intent.putExtra("kfNumber", "kefusj0");
                    startActivity(intent);
                } else {
                    // 未登录，打开登录页面
                    Log.d("MineFragment", "========== MineFragment 跳转到登录页面(开通VIP) ==========");
                    Log.d("MineFragment", "调用 UserLoginActivity.login() 方法，支持一键登录");
                    // When signed out, starts login for a result with REQUEST_LOGIN_FOR_VIP.
                    // onActivityResult can then go on to the VIP page after a successful login,
                    // without a second tap.
                    UserLoginActivity.login(MineFragment.this, "", "", false, REQUEST_LOGIN_FOR_VIP);
                }
            }
        });

        llIndividuation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, IndividuationActivity.class);
                startActivity(intent);
            }
        });

        // Opens the public filing lookup page in the shared web view activity, passing its address
        // as the url extra.
        llIcp.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url", "https://beian.miit.gov.cn/");
            startActivity(intent);
        });

        llContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the support address in a dialog; the positive button puts the same address
                // on the clipboard as plain text.
                new AlertDialog.Builder(requireContext())
                    .setTitle("联系客服")
                    .setMessage("客服邮箱： support@vendor.example")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("复制邮箱", (dialog, which) -> {
                        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // If getSystemService gives no clipboard, the copy is skipped with no
                        // toast.
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("support_email", "support@vendor.example");
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login flag and all VIP fields in SharedPUtils, then repaints. Nothing
                // is sent to the server from here.
                SharedPUtils.setUserSuccess(mContext, false);
                SharedPUtils.setIsVip(mContext, false);
                SharedPUtils.setIsVipLife(mContext, false);
                SharedPUtils.setVipExpire(mContext, "");
                SharedPUtils.setVipName(mContext, "");

                Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
                refreshLoginInfo();
            }
        });

        tvWirteoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the same five local resets as logout and differs only in its toast.
                // refreshLoginInfo reads the flags only after all writes are done.
                SharedPUtils.setUserSuccess(mContext, false);
                SharedPUtils.setIsVip(mContext, false);
                SharedPUtils.setIsVipLife(mContext, false);
                SharedPUtils.setVipExpire(mContext, "");
                SharedPUtils.setVipName(mContext, "");

                Toast.makeText(mContext, "注销成功", Toast.LENGTH_SHORT).show();

                refreshLoginInfo();
            }
        });

    }


    public static String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();
        if (macAddress == null) {
            return "";
        }
        macAddress = macAddress.replace(":", "");
        return macAddress;
    }

    /**
     * Only reads the current cache size into tvSize. Any exception from the size lookup is
     * printed, and the label keeps its layout text.
     */
    private void clearData() {
        try {
            String totalCacheSize = CleanDataUtils.getTotalCacheSize(mContext);
            tvSize.setText(totalCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the app name, version, package and analytics channel, and stores the three returned
     * booleans. The callback writes the fields directly, so they hold their old values until the
     * response arrives.
     */
    public void getUserIsFree() {
        OkHttpUtils
                .post()
                .url("http://appin.vendor.example/api/WifiTask/getAppUserIsFreeEncry")
                .addParams("AppName", AppUtils.getAppName())
                .addParams("AppVersion", AppUtils.getAppVersionName())
                .addParams("PackageName", AppUtils.getAppPackageName())
                .addParams("Channel", AnalyticsConfig.getChannel(mContext))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        isLogin = false;
                        isOpen = false;
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d("mrs", "======response=========" + response);
                        try {
                            // An empty body skips parsing and keeps the previous flags. A body
                            // that parses but has no data throws inside the try and falls to the
                            // reset below.
                            if (!TextUtils.isEmpty(response)) {
                                UserIsFreeBean bean = GsonUtils.fromJson(response, UserIsFreeBean.class);
                                isLogin = bean.getData().isLogin();
                                isOpen = bean.getData().isOpen();
                                isShowicon = bean.getData().isShowicon();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isLogin = false;
                            isOpen = false;
                            isShowicon = false;
                        }
                    }
                });
    }

    /**
     * Shared by the login launch in the VIP click and the check in onActivityResult; both must use
     * this same value.
     */
    private static final int REQUEST_LOGIN_FOR_VIP = 1003;

    /**
     * EventBus calls this on the main thread while the fragment is registered, between
     * onCreateView and onDestroyView. Only the exact login-success message triggers a repaint;
     * other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginSuccess(MessageEvent event) {
        if (!event.getMessage().equals("登录成功")) return;
        refreshLoginInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MineFragment", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // Results for other request codes pass through with only the log line.
        if (requestCode == REQUEST_LOGIN_FOR_VIP) {
            // 检查登录是否成功
            boolean isLoginSuccess = SharedPUtils.getUserSuccess(mContext);
            Log.d("MineFragment", "登录返回: resultCode=" + resultCode + ", isLoggedIn=" + isLoginSuccess);
            
            // Both conditions must hold. For example, RESULT_CANCELED with the flag already true
            // stays on this screen, and so does RESULT_OK with the flag false.
            if (resultCode == Activity.RESULT_OK && isLoginSuccess) {
                Log.d("MineFragment", "跳转到VIP页面");
                // 登录成功，跳转到VIP页面
                Intent intent = new Intent(mContext, MemberVipActivity.class);
                intent.putExtra("kfNumber", "kefusj0");
                startActivity(intent);
            } else {
                Log.d("MineFragment", "登录未成功或被取消，不跳转到VIP页面");
            }
        }
    }

    /**
     * Reads the stored flags each time instead of caching them, so any code that writes them only
     * has to call this afterwards.
     */
    private void refreshLoginInfo() {
        if (SharedPUtils.getUserSuccess(mContext)) {
            String systemModel = DeviceUtil.getSystemModel();
            tvDeviceName.setText(systemModel);
            tvLogout.setVisibility(View.VISIBLE);
            tvWirteoff.setVisibility(View.VISIBLE);
        } else {
            tvDeviceName.setText("点击登录");
            tvLogout.setVisibility(View.GONE);
            tvWirteoff.setVisibility(View.GONE);
        }

        // The VIP flag decides whether the badge shows and which image the VIP button uses.
        if (SharedPUtils.getIsVip(mContext)) {
            ivVipIcon.setVisibility(View.VISIBLE);
            ivOpenVip.setImageResource(R.mipmap.mine_vip);
        } else {
            ivVipIcon.setVisibility(View.GONE);
            ivOpenVip.setImageResource(R.mipmap.mine_open_vip);
        }

        // Runs last, so with is_open_ad false the badge is hidden even for a VIP user. Moving it
        // above the VIP block would let that block show the badge again.
        if (!SPStaticUtils.getBoolean("is_open_ad")) {
            ivVipIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 非VIP时刷新VIP信息
        if (!SharedPUtils.getIsVip(mContext)) {
            refreshVipInfo();
        }
    }

    /**
     * Returns early when not logged in. Takes the token from the stored user object, or from the
     * userOfflinetoken string when that object is null; an empty token also returns early.
     */
    private void refreshVipInfo() {
        if (!SharedPUtils.getUserSuccess(mContext)) {
            Log.d("MineFragment", "用户未登录，跳过VIP信息刷新");
            return;
        }

        UserBean.User userLogin = SharedPUtils.getUserLogin(mContext);
        String token = null;
        if (userLogin != null) {
            token = userLogin.getToken();
        } else {
            token = SharedPUtils.getString(mContext, "userOfflinetoken");
        }

        if (TextUtils.isEmpty(token)) {
            Log.d("MineFragment", "token为空，跳过VIP信息刷新");
            return;
        }

        Log.d("MineFragment", "开始刷新VIP信息");
        String finalToken = token;
        // Sends a GET with the token as a query parameter. The response decides whether the stored
        // login and VIP flags stay set.
        OkHttpUtils.get()
                .url("https://cs.vendor.example/user/GetUserInfo")
                .addParams("token", finalToken)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure it only logs, and the stored flags are left as they were.
                        Log.e("MineFragment", "刷新VIP信息失败: " + (e != null ? e.getMessage() : "未知错误"));
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d("MineFragment", "VIP信息响应: " + response);
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        try {
                            UserInfoBean infoBean = GsonUtils.fromJson(response, UserInfoBean.class);
                            // A missing body or detail returns before any write and without
                            // repainting.
                            if (infoBean == null || infoBean.getDetail() == null) {
                                return;
                            }

                            // When the token-expiry field is empty, neither branch runs: the VIP
                            // fields are untouched, but the repaint below still happens.
                            if (!TextUtils.isEmpty(infoBean.getDetail().getTokenExpired())) {
                                // When DateTimeSP is true for the token expiry, only the login
                                // flag is cleared. The VIP fields stay as stored, and
                                // refreshLoginInfo then shows the sign-in text.
                                if (AppUtilsDevices.DateTimeSP(infoBean.getDetail().getTokenExpired())) {
                                    SharedPUtils.setUserSuccess(mContext, false);
                                    Log.d("MineFragment", "token已过期");
                                } else {
                                    // token未过期，检查VIP
                                    String vipExpired = infoBean.getDetail().getVIPExpired();
                                    if (!TextUtils.isEmpty(vipExpired)) {
                                        // When DateTimeSP is true for the VIP expiry, both VIP
                                        // flags are cleared but the stored expiry and name strings
                                        // are kept. When it is false, the expiry is stored, VIP is
                                        // set, and the name is built as the fixed prefix plus the
                                        // level name.
                                        if (AppUtilsDevices.DateTimeSP(vipExpired)) {
                                            SharedPUtils.setIsVip(mContext, false);
                                            SharedPUtils.setIsVipLife(mContext, false);
                                            Log.d("MineFragment", "VIP已过期: " + vipExpired);
                                        } else {
                                            SharedPUtils.setVipExpire(mContext, vipExpired);
                                            SharedPUtils.setIsVip(mContext, true);
                                            String vipName = "您已经是" + infoBean.getDetail().getVIPLevelName();
                                            SharedPUtils.setVipName(mContext, vipName);
                                            Log.d("MineFragment", "VIP有效: " + vipExpired + ", 等级: " + infoBean.getDetail().getVIPLevelName());
                                            
                                            // The lifetime flag is only set to true here and is
                                            // not reset when DateTimeSPYear is false, so an
                                            // earlier true value survives.
                                            if (AppUtilsDevices.DateTimeSPYear(vipExpired)) {
                                                SharedPUtils.setIsVipLife(mContext, true);
                                                Log.d("MineFragment", "终身VIP");
                                            }
                                        }
                                    }
                                }
                            }

                            // 刷新UI
                            if (getActivity() != null) {
                                // The repaint is posted to the activity's UI thread and is skipped
                                // when the fragment has no activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLoginInfo();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("MineFragment", "解析VIP信息失败", e);
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView, so login events reach this fragment only while
        // its view exists.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. mContext must be set and the views bound before initView uses them,
        // and registering here lets onDestroyView undo it for each view that is created.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        mContext = getContext();
        ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        initView();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
