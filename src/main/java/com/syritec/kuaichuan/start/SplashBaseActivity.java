/*
 * Runs a splash screen that shows a privacy dialog, then fetches an ordered list of full-screen ad
 * sources and tries them one at a time until one displays or time runs out, after which it hands
 * off to the subclass's gotoMain and finishes. Each source gets a RelativeLayout slot tagged with
 * its position in the order. A loaded ad enters the shared container only when the container holds
 * no tagged slot or holds one with a higher tag, so an earlier source can replace a later one but
 * never the reverse. myMap records per slot whether it has shown, and initHandlerAdTime uses it
 * with each source's wait time to pop the next task from AdTask. The usual exit is the callbacks
 * Runnable, reached from skip clicks, ad end or skip events, the five-second countdown and timed
 * posts; isAdNextPage and restartPageRun defer it while another page covers the splash.
 */
package com.syritec.kuaichuan.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.MetaDataUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.ISplashClickEyeListener;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.google.gson.Gson;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.syritec.kuaichuan.R;
import com.jalbedor.baselibrary.activity.BaseActivity;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.ApiUtils;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.lib.bean.NewHttpResultBean;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.AdHttpHolderUtils;
import com.jalbedor.lib.ui.splash.AdvertisingUtils;
import com.jalbedor.lib.ui.splash.DateUtil;
import com.jalbedor.lib.ui.splash.SplashActivityLifecycleCallBack;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.lib.utils.HelpUtils;
import com.jalbedor.lib.utils.SplashClickEyeManager;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.oaid.DevicesUtil;
import com.jalbedor.sdk.Ad;
import com.jalbedor.sdk.SplashADInfo;
import com.jalbedor.sdk.SplashFullScreenAD;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * Subclasses supply gotoMain and initSDK and may override the protected hooks (isTest,
 * showPrivacyDialog, getInitJump, isSuperBigAd and others) to change timing and branching;
 * implementing CancelAdapt opts this page out of AutoSize screen adaptation.
 */
public abstract class SplashBaseActivity extends BaseActivity implements CancelAdapt {

    /**
     * The what value of messages sent to SMShowAdhandler; SmAd sends it with the slot layout as
     * obj.
     */
    private static final int SMCOMPLETED = 1;
    /**
     * Set to the wall-clock time in milliseconds when initAdConfig starts the ad flow; being
     * static, it is shared by all instances and outlives this page.
     */
    public static long openTime;

    @Override
    protected int getLayout() {
        return R.layout.sm_lib_activity_splash;
    }

    /**
     * Five-second countdown ticking once per second. It starts when the ad flow begins and is
     * restarted when an ad is placed; its onFinish posts callbacks, so it ends the splash when
     * nothing else does first. cleanLoop cancels it.
     */
    private final MyCountDownTimer mCountDownTimer = new MyCountDownTimer(5000, 1000);
    TextView mTvSkip, mVipSkip;
    ImageView imgSplash;
    private volatile RelativeLayout adsRl;
    /**
     * Queue of pending ad requests in server order; nextAd pops from the head and starts it, so
     * each entry runs at most once. loadAdList and yesAd clear it before refilling.
     */
    private final LinkedList<Thread> AdTask = new LinkedList<>();
    /**
     * Maps a slot's order index to whether its ad has shown; initAdConfig recreates it, the
     * loaders put false for each slot, and the ad show callbacks set true.
     */
    public Map<Integer, Boolean> myMap;
    /**
     * Reused across gestures; indices 2 and 3 are refreshed only when a release counts as a tap,
     * so they may still hold an earlier tap's values.
     */
    private final String[] clickPoints = new String[4];
    private View buttons;
    private volatile int showAdIndex;
    private boolean isShowFirstAd;

    /**
     * initCode runs from this constructor, before any subclass field initializers, so an override
     * must not rely on the subclass's own fields.
     */
    public SplashBaseActivity() {
        initCode();
    }

    protected void initCode() {
    }

    /**
     * Asks the Ad library to configure ads only when the stored is_open_ad flag is true; otherwise
     * nothing is called.
     */
    public static void getAppSwitchConfig(Activity activity) {
        if (SPStaticUtils.getBoolean("is_open_ad")) {
            Log.d("snmitest", "adconfig  getAppSwitchConfig");
            Ad.configAD(activity);
        }
    }

    public static void clean(Context context) {
        // Any exception thrown by Ad.clear is caught and dropped, so callers never see a failure
        // from it.
        try {
            Ad.clear(context);
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the splash after cancelling the countdown and every pending post. If the subclass
     * turns the privacy dialog off it jumps at once. Otherwise it jumps only once the dialog has
     * been accepted (KEY_IS_SHOW_PRIVACYDIALOG) and isAdNextPage is false; with the flag set it
     * returns, and onPause has stored this Runnable in restartPageRun so onResume runs it again.
     */
    private final Runnable callbacks = () -> {
        cleanLoop();
        if (!showPrivacyDialog()) {
            Log.d("drachfly", "noshow");
            gotoMain();
            finish();
        } else if (SPStaticUtils.getBoolean("KEY_IS_SHOW_PRIVACYDIALOG", false)) {
            if (this.isAdNextPage) return;
            Log.d("mrs", "=====进入主页=========");
            gotoMain();
            finish();
        }
    };

    /**
     * Reports the skip and leaves through callbacks, which also stops the countdown.
     */
    private final View.OnClickListener mTvSkipOnClickListener = view -> {
        ApiUtils.report("ADLOADSKIP");
        callbacks.run();
    };
    /**
     * Receives the outcome of initHttp. Both outcomes take the same branch, because onFailure has
     * already stored is_open_ad as false. With AD_SPLASH_FIRST_SHOW set, ads run if enabled, else
     * the page jumps after getInitJump (600 ms by default). Without it, the first launch never
     * shows ads: showAd is recorded and the page jumps; later launches run ads only when enabled
     * and otherwise wait for the countdown to finish.
     */
    private final Handler handlerInitSplash = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: 广告配置请求成功，2: 广告配置请求失败
            switch (msg.what) {
                case 1:
                case 2: {
                    if (ADConstant.AD_SPLASH_FIRST_SHOW) {
                        if (SPStaticUtils.getBoolean("is_open_ad", false)) {
                            nextAd();
                        } else {
                            goneSkipBtn();
                            handler.postDelayed(callbacks, getInitJump());
                        }
                    } else {
                        if (SPStaticUtils.getBoolean("showAd", false)) {
                            if (SPStaticUtils.getBoolean("is_open_ad", false))
                                nextAd();
                        } else {
                            SPStaticUtils.put("showAd", true);
                            goneSkipBtn();
                            handler.postDelayed(callbacks, getInitJump());
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Used by the VIP button when it offers ad removal. Setting isAdNextPage after the hook makes
     * any later callbacks run return early until onResume clears the flag.
     */
    private final Runnable vipCallbacks = () -> {
        cleanLoop();
        onVipNoAdClick();
        isAdNextPage = true;
    };

    /**
     * Same as vipCallbacks but runs the startAction hook, which is empty unless overridden.
     */
    private final Runnable actionCallbacks = () -> {
        cleanLoop();
        startAction();
        isAdNextPage = true;
    };

    /**
     * Picks the hook by ADConstant.startActionType; the task, cash and custom types share
     * actionCallbacks and differ only in the reported event name. Any other type, the no-ad type
     * included, does nothing on click.
     */
    private final View.OnClickListener mVipSkipOnClickListener = view -> {
        if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_AD) {
            ApiUtils.report("VIPNOADBUTTONSKIP");
            vipCallbacks.run();
        } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_TASK) {
            ApiUtils.report("STARTACTION_TYPE_TASK");
            actionCallbacks.run();
        } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_FULI) {
            ApiUtils.report("STARTACTION_TYPE_FULI");
            actionCallbacks.run();
        } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_CUSTOM) {
            ApiUtils.report("STARTACTION_TYPE_CUSTOM");
            actionCallbacks.run();
        }
    };


    /**
     * Carries the delayed callbacks posts; cleanLoop and the ad click handlers clear it, which
     * cancels a pending timed jump.
     */
    private final SmHandler handler = new SmHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With isSuperBigAd true (the default) the lifecycle callback is registered on the
        // Application using useForegroundBackground. cleanAdState then resets the page flags, and
        // app_start is reported only when the stored privacy flag shows the dialog was accepted.
        super.onCreate(savedInstanceState);
        Log.i("snmitest", "IS_NEWUSER" + ADConstant.IS_NEWUSER);
        if (isSuperBigAd()) {
            SplashActivityLifecycleCallBack.useForegroundBackground = useForegroundBackground();
            SplashActivityLifecycleCallBack.register(getApplication());
        }
        cleanAdState();
        if (SPStaticUtils.getBoolean("KEY_IS_SHOW_PRIVACYDIALOG", false)) {
            ApiUtils.report("app_start");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ad flow starts from the dialog's onRight callback, which runs initSDK before
        // initAdConfig; onLeftClick finishes the page without going to the main page.
        CommonUtils.startPrivacyDialog(this, new CommonUtils.OnClick() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRight() {
                Log.i("snmitest", "initAdConfig00");
                initSDK();
                initAdConfig();
            }
        });
    }

    /**
     * Every caller in this class finishes the activity right after this returns.
     */
    protected abstract void gotoMain();

    /**
     * True while another page covers the splash or a VIP or action hook has taken over; callbacks
     * returns early while it is set, and onResume resets it.
     */
    public boolean isAdNextPage = false;
    /**
     * Selects the CSJ slot type; getExtraInfo overwrites it from the is_express intent extra
     * (default false) before each CSJ request.
     */
    private boolean mIsExpress = true;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused splash instance resets its flags the same way as a new one does in onCreate.
        cleanAdState();
    }

    private void cleanAdState() {
        // If a covering page was active, the countdown is restarted so the splash still times out;
        // both deferral fields are then cleared.
        if (isAdNextPage) {
            mCountDownTimer.start();
        }
        isAdNextPage = false;
        restartPageRun = null;
    }


    @Override
    protected void onResume() {
        // Normally only re-arms the skip listener. After onPause it clears isAdNextPage and runs
        // the stored Runnable, which onPause sets to callbacks, so returning from an ad's landing
        // page goes on to the main page.
        super.onResume();
        isShow = true;
        if (!isAdNextPage && restartPageRun == null) {
            mTvSkip.setOnClickListener(mTvSkipOnClickListener);
        } else {
            isAdNextPage = false;
            restartPageRun.run();
            restartPageRun = null;
        }
    }

    /**
     * False while paused; the CSJ download listener checks it so a download start leaves the
     * splash only while the page is visible.
     */
    private boolean isShow = true;

    @Override
    protected void onPause() {
        // Stops all timers and marks the page covered; the stored callbacks runs on the next
        // onResume instead of while paused.
        cleanLoop();
        isShow = false;
        isAdNextPage = true;
        restartPageRun = callbacks;
        super.onPause();
    }

    /**
     * 初始化
     */
    protected abstract void initSDK();

    /**
     * 是否开启广告
     */
    protected boolean isShowNoAd() {
        // Reads the stored is_open_ad flag; the skip-button helpers show the VIP button only when
        // this returns true.
        return SPStaticUtils.getBoolean("is_open_ad");
    }

    /**
     * Read from the launching intent's isAd extra in initAdConfig, default false.
     */
    private boolean isAD = false;

    /**
     * 停留时间
     */
    protected long getInitJump() {
        // Delay in milliseconds before jumping when no ad is to be shown.
        return 600;
    }


    /**
     * 初始化广告
     */
    protected void initAdConfig() {
        // Resets flags and timers, then either jumps at once in test mode or starts the real flow:
        // a fresh myMap, the order request, and the countdown whose onFinish leaves the page if
        // nothing else has.
        Log.i("snmitest", "initAdConfig");
        isAdNextPage = false;
        cleanLoop();
        if (isTest()) {
            Log.i("snmitest", "initAdConfig22");
            callbacks.run();
        } else {
            Log.i("snmitest", "initAdConfig11");
            AdvertisingUtils.initSmConfig();
            if (myMap != null) {
                myMap.clear();
            }
            myMap = new HashMap<>();
            initHttp();
            isAD = getIntent().getBooleanExtra("isAd", false);
            openTime = System.currentTimeMillis();
            mCountDownTimer.start();
        }

    }

    /**
     * When true, initAdConfig skips all ad work and runs callbacks directly.
     */
    protected boolean isTest() {
        return false;
    }

    /**
     * When false, callbacks jumps without checking whether the privacy dialog was accepted or
     * whether another page covers the splash.
     */
    protected boolean showPrivacyDialog() {
        return true;
    }

    protected void startAction() {
    }

    protected void onVipNoAdClick() {
        HelpUtils.onVipClick(SplashBaseActivity.this);
    }


    /**
     * 无广告回调
     */
    protected void noAd() {
        // Turns ads off in storage and leaves at once without going through callbacks, so no
        // deferral flag can hold it back.
        Log.d("drachfly", "noad");
        SPStaticUtils.put("is_open_ad", false);
        SPStaticUtils.put("Close_App_isOpen_ad", false);
        gotoMain();
        finish();
    }

    /**
     * 开启广告并按给定顺序加载
     */
    protected void yesAd(int... advertisingID) {
        // Starts ads from a local order instead of the server list: flags are stored, the first id
        // is kept as is_ad_order, today's ad count is set to 101, and tasks are queued in argument
        // order. It needs myMap created by initAdConfig; with no ids, nextAd finds an empty queue
        // and runs callbacks.
        SPStaticUtils.put("is_open_ad", true);
        SPStaticUtils.put("Close_App_isOpen_ad", true);
        if (advertisingID.length != 0) {
            SPStaticUtils.put("is_ad_order", advertisingID[0]);
        }
        String day = DateUtil.getCurrentDateStr(DateUtil.FORMAT_TYPE_DATE2);
        SPStaticUtils.put("Close_App_isOpen_ad_Num" + day, 101);

        AdTask.clear();
        for (int i = 0; i < advertisingID.length; i++) {
            // Like a server order entry (see loadAdList), with no wait of its own: its slot is
            // tagged with its index and marked unshown.
            RelativeLayout rl = new RelativeLayout(SplashBaseActivity.this);
            rl.setTag(i);
            myMap.put(i, false);
            insertAdTask(advertisingID[i], new NewHttpResultBean.IsOrderData(), rl);
        }
        nextAd();
    }

    @Override
    protected void initData() {

    }


    @Override
    public void initView() {
        container = findViewById(R.id.web_menu);
        mTvSkip = findViewById(R.id.skipButton_sdk);
        mVipSkip = findViewById(R.id.vipButton_sdk);
        adsRl = findViewById(R.id.adsRl);
        imgSplash = findViewById(R.id.start_img);
        appname_text = findViewById(R.id.appname_text);
        // All listener and label setup is gated on the app-name view existing, so a layout without
        // it leaves both buttons unwired. The VIP button's text follows startActionType, and the
        // no-ad type hides it.
        if (null != appname_text) {
            appname_text.setText(AppUtils.getAppName());
            mTvSkip.setOnClickListener(mTvSkipOnClickListener);
            mVipSkip.setOnClickListener(mVipSkipOnClickListener);
            if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_AD) {
                mVipSkip.setText("免广告");
            } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_TASK) {
                mVipSkip.setText("领金币");
            } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_FULI) {
                mVipSkip.setText("领现金");
            } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_NO_AD) {
                mVipSkip.setVisibility(View.GONE);
            } else if (ADConstant.startActionType == ADConstant.STARTACTION_TYPE_CUSTOM) {
                mVipSkip.setText(ADConstant.startActionString);
            }
            buttons = findViewById(R.id.buttons);
            // getButtonPaddingTop is in dp and converted to pixels for the top padding.
            buttons.setPadding(0, SizeUtils.dp2px(getButtonPaddingTop()), 0, 0);
        }
    }

    protected int getButtonPaddingTop() {
        return 0;
    }

    /**
     * Holds the shown ad slot as its first child and the buttons view after it; every placement
     * reads child 0's tag to decide whether a new ad may replace what is there.
     */
    private volatile RelativeLayout container;


    @Override
    protected void initListener() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void gdtAd(NewHttpResultBean.IsOrderData orderData, RelativeLayout r) {
        Log.d("mrs", "GDT");
        // Starts the GDT request with a five-second fetch timeout and arms the fallback that moves
        // on to the next source after this entry's wait.
        ApiUtils.report("GDTADHTTP");
        fetchSplashAD(this, r, mTvSkip, AD_TIME_OUT);
        initHandlerAdTime(orderData.getWait(), r);
    }

    private boolean mIsSplashClickEye = true;
    private float ClickX, ClickY;
    private SplashClickEyeListener mSplashClickEyeListener;
    private SplashClickEyeManager mSplashClickEyeManager;
    boolean isClickedAD = false;
    private SplashAD splashADScreen;

    private void fetchSplashAD(Activity activity, ViewGroup adContainer, View skipContainer, int fetchDelay) {
        // Only the first call per page creates and fetches an ad; later calls send no new request
        // because splashADScreen is kept. fetchAndShowIn targets the slot layout, which is not yet
        // in the container; onADLoaded attaches it.
        if (splashADScreen == null) {
            String posId = ADConstant.GDT_POSID;
            splashADScreen = new SplashAD(activity, skipContainer, posId, new SplashADListener() {
                @Override
                public void onADDismissed() {
                    //开屏广告被关闭
                    Log.d("drachfly", "gdt onADDismissed");
                    // Closing the ad ends the splash through callbacks.
                    AdTracker(GDT_ID, SUCCESS);
                    cleanLoop();
                    callbacks.run();
                }

                @Override
                public void onNoAD(AdError error) {
                    //开屏广告 load 或者 show 失败
                    Log.d("drachfly", error.getErrorCode() + "gdt onNoAD splash" + error.getErrorMsg());
                    // Only records the failure; moving to the next source is left to the timer
                    // armed by initHandlerAdTime.
                    AdTracker(GDT_ID, ERROR);
                    ApiUtils.report("GDTNOAD");
                }

                @Override
                public void onADPresent() {
                    // Marking the slot shown stops its wait timer from requesting the next source.
                    if (myMap != null && adContainer != null && adContainer.getTag() != null) {
                        myMap.put((Integer) adContainer.getTag(), true);
                    }
                    Log.d("drachfly", "gdt onADPresent");
                    AdTracker(GDT_ID, VIEW);
                    // INVISIBLE hides the start image but keeps its layout space.
                    imgSplash.setVisibility(View.INVISIBLE);
                    ApiUtils.report("GDTADSHOWSUCCESS");
                }

                @Override
                public void onADClicked() {
                    //广告被点击
                    ApiUtils.report("GDTADCLICK");
                    AdTracker(GDT_ID, CLICK);
                    // Cancels the timed callbacks post on handler so the page does not jump while
                    // the landing page opens; the web page opens only when the ad's ext map
                    // carries a non-empty clickUrl.
                    handler.removeCallbacksAndMessages(null);
                    String clickUrl = "";
                    if (splashADScreen.getExt() != null && splashADScreen.getExt().containsKey("clickUrl")) {
                        clickUrl = (String) splashADScreen.getExt().get("clickUrl");// 点击后的落地页地址
                    }
                    if (!TextUtils.isEmpty(clickUrl)) {
                        Intent intent = new Intent(SplashBaseActivity.this, CommonWebViewActivity.class);
                        intent.putExtra("url", clickUrl);
                        startActivity(intent);
                    }
                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                    //广告成功加载时调用
                    AdTracker(GDT_ID, LOADED);
                    Log.d("drachfly ", expireTimestamp + "long");
                    // Tag rule shared by every source: tags are order indexes, and lower means
                    // higher priority. With slot 2 showing, a slot 0 ad replaces it because 0 < 2,
                    // while a slot 3 ad is dropped as LOADED_OVER. A child without a tag, or no
                    // child, is taken over. The cast requires child 0 to be a RelativeLayout.
                    RelativeLayout r = (RelativeLayout) container.getChildAt(0);
                    if (r != null && r.getTag() != null) {
                        int OldTag = (int) r.getTag();
                        int NewTag = (int) adContainer.getTag();
                        if (NewTag >= OldTag) {
                            AdTracker(GDT_ID, LOADED_OVER);
                            return;
                        } else {
                            AdTracker(GDT_ID, LOADED_OK);
                            container.removeAllViews();
                            container.addView(adContainer);
                            // buttons is re-added after the slot so the skip controls draw above
                            // the ad.
                            container.addView(buttons);
                        }
                    } else {
                        AdTracker(GDT_ID, LOADED_NONE);
                        container.removeAllViews();
                        container.addView(adContainer);
                        container.addView(buttons);
                    }
                    visibleSkipBtn();
                }

                @Override
                public void onADTick(long l) {
                    Log.d("drachfly1", l / 1000 + "s "
                            + getResources().getString(R.string.jump_sdk));
                }

                @Override
                public void onADExposure() {
                }
            }, fetchDelay);
            splashADScreen.fetchAndShowIn(adContainer);
        }
    }

    /**
     * Source ids as they appear in the server order's sdktype and in tracking reports.
     */
    private static final int KUAISHOU_ID = 6;
    private static final int CSJ_ID = 3;
    private static final int GDT_ID = 2;
    private static final int SM_ID = 1;
    private static final int HUAWEI_ID = 4;
    private static final int BD_ID = 5;
    /**
     * Timeout in milliseconds passed to the GDT and CSJ requests.
     */
    private static final int AD_TIME_OUT = 5000;
    /**
     * REQUEST and the codes below are the state values AdTracker reports for a source.
     */
    private static final int REQUEST = 0;

    private static final int ERROR = 2;//失败
    private static final int VIEW = 5;//显示
    private static final int CLICK = 9;//点击
    private static final int SUCCESS = 8;
    private static final int FAIL = 4;
    private static final int FAIL_BUTTON = 7;

    /**
     * Placement outcomes: LOADED_NONE took a container without a tagged slot, LOADED_OK replaced a
     * later slot, LOADED_OVER was dropped.
     */
    private static final int LOADED_NONE = 22;
    private static final int LOADED_OVER = 21;
    private static final int LOADED = 1;
    private static final int LOADED_OK = 20;

    private TTSplashAd mCsjAd;

    public void csjAD(NewHttpResultBean.IsOrderData advertisingBean, RelativeLayout r) {
        Log.d("mrs", "==============穿山甲开始请求============="
                + System.currentTimeMillis());
        // Runs on an AdTask thread; the view work moves to the UI thread inside showCsjAd.
        // getExtraInfo may replace the code id and slot type from the intent before the slot is
        // built.
        ApiUtils.report("CSJADHTTP");
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
        getExtraInfo();
        AdSlot adSlot;
        // Express slots declare a 1080x1920 express view as well as a 640x720 image; the other
        // slot type gives only a 1080x1920 image size.
        if (mIsExpress) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(ADConstant.CSJ_CODEID)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(640, 720)
                    .setExpressViewAcceptedSize(1080, 1920)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(ADConstant.CSJ_CODEID)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }
        Log.i("snmitest", "setSplashButtonType CSJ_CODEID" + ADConstant.CSJ_CODEID);
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                // Only tracked; the next source is requested by the initHandlerAdTime timer.
                Log.d("mrs", "==============穿山甲加载失败============="
                        + System.currentTimeMillis() + "失败信息:" + s + "广告位ID：" + ADConstant.CSJ_CODEID);
                ApiUtils.report("CSJADERROR");
                AdTracker(CSJ_ID, ERROR);
                LogUtils.d(i, s);
            }

            @Override
            public void onTimeout() {
                ApiUtils.report("CSJADTIMEOUT");
                AdTracker(CSJ_ID, 3);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                if (ad != null) {
                    mCsjAd = ad;
                    Log.d("mrs", "============穿山甲请求成功============="
                            + System.currentTimeMillis());
                    View SplashCsjView = ad.getSplashView();
                    // The SDK's own countdown is turned off, so timing comes from this page's
                    // countdown.
                    ad.setNotAllowSdkCountdown();
                    showCsjAd(SplashCsjView, r);
                    ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                            // Cancels pending posts on handler only; posts made on
                            // handlerInitSplash, such as the five-second one from showCsjAd, are
                            // not cleared here.
                            handler.removeCallbacksAndMessages(null);
                            AdTracker(CSJ_ID, CLICK);
                            ApiUtils.report("CSJADLOADCLICK");
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            Log.d("mrs", "==============穿山甲开屏回调展示成功=====================");
                            if (myMap != null && r != null && r.getTag() != null) {
                                myMap.put((Integer) r.getTag(), true);

                            }
                            AdTracker(CSJ_ID, VIEW);
                            ApiUtils.report("CSJADLOADSUCCESS");
                        }

                        @Override
                        public void onAdSkip() {
                            AdTracker(CSJ_ID, FAIL_BUTTON);
                            // The CSJ skip control leaves directly through callbacks.
                            callbacks.run();
                            ApiUtils.report("CSJADLOADSKIP");
                        }

                        @Override
                        public void onAdTimeOver() {
                            ApiUtils.report("CSJADLOADTIMEOVER");
                        }
                    });
                    // 4: 下载类广告
                    if (ad.getInteractionType() == 4) {
                        ad.setDownloadListener(new TTAppDownloadListener() {
                            // Set on the first progress event so the splash exits at most once per
                            // download.
                            boolean hasShow = false;

                            @Override
                            public void onIdle() {
                            }

                            @Override
                            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                                if (!hasShow) {
                                    AdTracker(CSJ_ID, 10);
                                    hasShow = true;
                                    // Leaves only while visible; when paused, onPause has already
                                    // stored callbacks for onResume.
                                    if (isShow) callbacks.run();
                                }
                            }

                            @Override
                            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                                AdTracker(CSJ_ID, 11);
                            }

                            @Override
                            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                                AdTracker(CSJ_ID, 12);
                            }

                            @Override
                            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                                LogUtils.d(totalBytes, fileName, appName);
                            }

                            @Override
                            public void onInstalled(String fileName, String appName) {
                                LogUtils.d(fileName, appName);
                            }
                        });
                    }
                }
            }
        }, AD_TIME_OUT);
        initHandlerAdTime(advertisingBean.getWait(), r);
    }

    public void initHandlerAdTime(float time, RelativeLayout r) {
        // Fallback timer for one slot: after time seconds (1.5 becomes 1500 ms) it requests the
        // next source only if the container still holds its untagged first child and this slot
        // never showed. Once a tagged slot sits in the container, or child 0 is missing, the chain
        // stops here. The Handler is created inside runOnUiThread so it binds to the main looper
        // even when called from an AdTask thread.
        float millis = time * 1000;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout containerChildAt = (RelativeLayout) container.getChildAt(0);
                        boolean shown = false;
                        if (myMap != null && r != null) {
                            shown = myMap.get((Integer) r.getTag());
                        }
                        if (containerChildAt != null && containerChildAt.getTag() == null) {
                            if (!shown) {
                                Log.d("mrs", "======去请求下一位广告===========");
                                nextAd();
                            }
                        }
                    }
                }, (long) millis);
            }
        });
    }

    private boolean hasStartPrivacyDialog = true;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adsRl != null) adsRl.removeAllViews();
        if (container != null) container.removeAllViews();
        destroyTimer();
    }

    private Timer timer;
    private TimerTask task;

    /**
     * Cancels and clears both the timer and its task; once both are null a further call does
     * nothing.
     */
    public void destroyTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void showCsjAd(View SplashCsjView, RelativeLayout r) {
        // Placement runs on the UI thread. A first placement restarts the countdown and posts
        // callbacks after 5000 ms on handlerInitSplash; replacing a later slot keeps the timers
        // already running.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SplashCsjView == null || r == null) {
                    return;
                }
                AdTracker(CSJ_ID, LOADED);
                if (isFinishing()) {
                    return;
                }
                RelativeLayout containerChildAt = (RelativeLayout) container.getChildAt(0);
                if (containerChildAt == null || containerChildAt.getTag() == null) {
                    AdTracker(CSJ_ID, LOADED_NONE);
                    r.removeAllViews();
                    container.removeAllViews();
                    container.addView(r);
                    r.addView(SplashCsjView);
                    container.addView(buttons);
                    visibleSkipBtn();
                    cleanLoop();
                    mCountDownTimer.start();
                    handlerInitSplash.postDelayed(callbacks, 5000);
                } else {
                    int OldTag = (int) containerChildAt.getTag();
                    int NewTag = (int) r.getTag();
                    if (NewTag >= OldTag) {
                        AdTracker(CSJ_ID, LOADED_OVER);
                        return;
                    } else {
                        AdTracker(CSJ_ID, LOADED_OK);
                        r.removeAllViews();
                        container.removeAllViews();
                        container.addView(r);
                        r.addView(SplashCsjView);
                        container.addView(buttons);
                    }
                }
            }
        });
    }


    private void initSplashClickEyeData(TTSplashAd ad, View SplashCsjView) {
        if (ad != null && SplashCsjView != null) {
            mSplashClickEyeListener =
                    new SplashClickEyeListener(SplashBaseActivity.this, ad, container, mIsSplashClickEye);
            ad.setSplashClickEyeListener(mSplashClickEyeListener);
            mSplashClickEyeManager = SplashClickEyeManager.getInstance();
            mSplashClickEyeManager.setSplashInfo(ad, SplashCsjView, getWindow().getDecorView());
        }
    }

    private void getExtraInfo() {
        // A non-empty splash_rit extra overwrites the shared ADConstant.CSJ_CODEID, so the
        // override stays for later requests in the process; is_express replaces mIsExpress
        // whenever an intent exists.
        Intent intent = getIntent();
        if (intent != null) {
            String codeId = intent.getStringExtra("splash_rit");
            if (!TextUtils.isEmpty(codeId)) {
                ADConstant.CSJ_CODEID = codeId;
            }
            mIsExpress = intent.getBooleanExtra("is_express", false);
        }
    }

    private TTAdNative mTTAdNative;

    private void SmAd(NewHttpResultBean.IsOrderData orderData, RelativeLayout r) {
        // Called from an AdTask thread; the message hands the slot to SMShowAdhandler, created
        // with this activity on the main thread, so the view work runs there while the fallback
        // timer is armed at the same time.
        Message message = new Message();
        message.what = SMCOMPLETED;
        message.obj = r;
        SMShowAdhandler.sendMessage(message);
        initHandlerAdTime(orderData.getWait(), r);
    }

    private final Handler SMShowAdhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMCOMPLETED: {
                    showSMSplashAd((RelativeLayout) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * @描述： 显示广告
     */
    public void showSMSplashAd(final RelativeLayout rlAd) {
        // Clears handler's pending posts, then asks SplashFullScreenAD for the start-screen ad. On
        // a hit the countdown is restarted and callbacks is posted after 5000 ms before placement
        // is decided, so those timers stay set even if the slot is then dropped as LOADED_OVER.
        handler.removeCallbacksAndMessages(null);
        ApiUtils.report("SMADHTTP");
        SplashFullScreenAD mAD = new SplashFullScreenAD(SplashBaseActivity.this);
        final SplashADInfo ad = mAD.getSplashAD(ADConstant.START_SCREEN);
        if (ad == null) {
            ADConstant.IS_SCREEN = false;
            AdTracker(SM_ID, ERROR);
            ApiUtils.report("SMNOAD");
        } else {
            AdTracker(SM_ID, LOADED);
            if (myMap != null && rlAd != null && rlAd.getTag() != null) {
                myMap.put((Integer) rlAd.getTag(), true);
            }
            visibleSkipBtn();
            cleanLoop();
            mCountDownTimer.start();
            handler.postDelayed(callbacks, 5000);
            ApiUtils.report("SMADISSHOW");
            ADConstant.IS_SCREEN = true;
            ImageView rlPicture = new ImageView(SplashBaseActivity.this);
            //设置图片的宽高，默认是布局的尺寸
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            //缩放类型，平铺自适应
            rlPicture.setScaleType(ImageView.ScaleType.FIT_XY);
            rlPicture.setLayoutParams(params);
            //加载图片到ImageView
            Bitmap bitmap = BitmapFactory.decodeFile(ad.picLocalPath);
            rlPicture.setImageBitmap(bitmap);
            //设置图片可以响应点击事件
            rlPicture.setClickable(true);
            mAD.sendSplashADShowLog(ad, rlAd);
            RelativeLayout containerChildAt = (RelativeLayout) container.getChildAt(0);
            if (containerChildAt == null || containerChildAt.getTag() == null) {
                AdTracker(SM_ID, LOADED_NONE);
                rlAd.removeAllViews();
                container.removeAllViews();
                rlAd.addView(rlPicture);
                container.addView(rlAd);
                container.addView(buttons);
            } else {
                int OldTag = (int) containerChildAt.getTag();
                int NewTag = (int) rlAd.getTag();
                if (NewTag >= OldTag) {
                    AdTracker(SM_ID, LOADED_OVER);
                    return;
                } else {
                    AdTracker(SM_ID, LOADED_OK);
                    rlAd.removeAllViews();
                    container.removeAllViews();
                    rlAd.addView(rlPicture);
                    container.addView(rlAd);
                    container.addView(buttons);
                }
            }

            // Press and release positions fill clickPoints[0..3] and are sent with the click.
            // isClickedAD lets clickSplashAD run once per page, while SMADCLICK is reported on every
            // release. Returning true consumes the whole gesture.
            rlPicture.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ClickX = event.getRawX();
                        ClickY = event.getRawY();
                        clickPoints[0] = "" + ClickX;
                        clickPoints[1] = "" + ClickY;
                        break;
                    case MotionEvent.ACTION_UP:
                        float UpX = event.getRawX();
                        float UpY = event.getRawY();
                        // A release within 20 px of the press on both axes counts as a tap: press
                        // (100, 200) with release (112, 215) passes, while a 25 px move on either
                        // axis does not.
                        if (Math.abs(UpX - ClickX) < 20 && Math.abs(UpY - ClickY) < 20) {
                            clickPoints[2] = "" + event.getRawX();
                            clickPoints[3] = "" + event.getRawY();
                            if (!isClickedAD) {
                                isClickedAD = true;
                                mAD.clickSplashAD(ad, clickPoints);
                            }
                        }
                        ApiUtils.report("SMADCLICK");
                        AdTracker(SM_ID, CLICK);
                        break;
                }
                return true;
            });
        }
        Log.i("snmitest", "adtest==" + ADConstant.SM_APPID + "    " + ADConstant.START_SCREEN);
        // Reached on the no-ad path and after placement; the LOADED_OVER return above skips this
        // call.
        Ad.prepareSplashAd(this, ADConstant.SM_APPID, ADConstant.START_SCREEN);
    }

    private void visibleSkipBtn() {
        // Shows the skip text and, when ads are enabled and the action type is not the no-ad type,
        // the VIP button; the text reads 4s until the countdown's next tick rewrites it.
        if (mTvSkip != null) {
            mTvSkip.setVisibility(View.VISIBLE);
            if (isShowNoAd()) {
                mTvSkip.setOnClickListener(mTvSkipOnClickListener);
                if (ADConstant.startActionType != ADConstant.STARTACTION_TYPE_NO_AD) {
                    mVipSkip.setVisibility(View.VISIBLE);
                } else {
                    mVipSkip.setVisibility(View.GONE);
                }
            } else {
                mVipSkip.setVisibility(View.GONE);
            }
            mTvSkip.setText("4s " + "跳过");
        }
    }

    private void goneSkipBtn() {
        // Same as visibleSkipBtn except the skip text is hidden; used when the page jumps after
        // getInitJump without showing an ad.
        if (mTvSkip != null) {
            mTvSkip.setVisibility(View.GONE);
            if (isShowNoAd()) {
                mTvSkip.setOnClickListener(mTvSkipOnClickListener);
                if (ADConstant.startActionType != ADConstant.STARTACTION_TYPE_NO_AD) {
                    mVipSkip.setVisibility(View.VISIBLE);
                } else {
                    mVipSkip.setVisibility(View.GONE);
                }
            } else {
                mVipSkip.setVisibility(View.GONE);
            }
            mTvSkip.setText("4s " + "跳过");
        }
    }

    private TextView appname_text;

    /**
     * Adds no message handling, so only posted Runnables do anything through it; the activity is
     * held weakly and not read here.
     */
    static class SmHandler extends Handler {

        private WeakReference<Activity> weakReference;

        public SmHandler(Activity activity) {
            weakReference = new WeakReference<Activity>(activity);
        }


    }


    private void initHttp() {
        // Requests the order list with the time, OAID, Android ID and UMENG_CHANNEL metadata. A
        // body counts as valid only if it parses and has a non-empty order list; any other body, a
        // parse exception included, goes to onFailure, which turns ads off and still sends message
        // 2 so the page moves on.
        AdHttpHolderUtils.getOderList("YOUR_APP_KEY",
                System.currentTimeMillis(), DevicesUtil.getOaid()
                , CommonUtils.getAndroidID(),
                MetaDataUtils.getMetaDataInApp("UMENG_CHANNEL"), new AdHttpHolderUtils.OnApiResult() {
                    @Override
                    public void onResponse(String body) {
                        if (TextUtils.isEmpty(body)) {
                            onFailure("body error" + body);
                            return;
                        }
                        try {
                            Gson gson = new Gson();
                            NewHttpResultBean httpResultBean = gson.fromJson(body, NewHttpResultBean.class);
                            if (httpResultBean != null && httpResultBean.getData() != null
                                    && httpResultBean.getData().getIsOreder() != null
                                    && httpResultBean.getData().getIsOreder().size() > 0) {
                                SPStaticUtils.put("is_open_ad", httpResultBean.getData().getIsopenad());
                                SPStaticUtils.put("Close_App_isOpen_ad", httpResultBean.getData().isCloseAppAdResult());
                                String day = DateUtil.getCurrentDateStr(DateUtil.FORMAT_TYPE_DATE2);
                                // With isUpdatePrecept the server's daily ad number overwrites
                                // today's value; otherwise it is written only when today's key is
                                // missing, detected by the -2 default.
                                if (httpResultBean.getData().getTimesControl().isUpdatePrecept()) {
                                    SPStaticUtils.put("Close_App_isOpen_ad_Num" + day, httpResultBean.getData().getTimesControl().getAdNumber());
                                } else {
                                    int count = SPStaticUtils.getInt("Close_App_isOpen_ad_Num" + day, -2);
                                    if (count == -2) {
                                        SPStaticUtils.put("Close_App_isOpen_ad_Num" + day, httpResultBean.getData().getTimesControl().getAdNumber());
                                    }
                                }
                                // Slots are queued before message 1 is sent, so nextAd finds them.
                                List<NewHttpResultBean.Isoreder> isoreder = httpResultBean.getData().getIsOreder();
                                loadAdList(isoreder);
                                handlerInitSplash.sendEmptyMessage(1);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onFailure("body error" + body);
                    }

                    @Override
                    public void onFailure(String body) {
                        Log.d("mrs", "initHttp:err:" + body);
                        SPStaticUtils.put("is_open_ad", false);
                        SPStaticUtils.put("Close_App_isOpen_ad", false);
                        handlerInitSplash.sendEmptyMessage(2);
                    }

                });
    }


    private List<NewHttpResultBean.IsOrderData> isOrderData = new ArrayList<>();

    private void loadAdList(List<NewHttpResultBean.Isoreder> orders) {
        // Only FullScreen entries become splash tasks, one slot per item tagged with its index;
        // Interstitial, NewsFeed and IncentiveVideo lists are saved as JSON under their own
        // preference keys, and unknown types are skipped. isOrderData keeps the last FullScreen
        // list seen.
        if (orders == null) return;
        AdTask.clear();
        for (int i = 0; i < orders.size(); i++) {
            if ("FullScreen".equals(orders.get(i).getAdtype())) {
                isOrderData = orders.get(i).getData();
                if (isOrderData != null && isOrderData.size() > 0) {
                    for (int j = 0; j < isOrderData.size(); j++) {
                        Log.d("mrs", "=======下发顺序是=====:" + isOrderData.get(j).getSdktype() + "======对应时间======:" + isOrderData.get(j).getWait());
                        RelativeLayout rl = new RelativeLayout(SplashBaseActivity.this);
                        rl.setTag(j);
                        myMap.put(j, false);
                        insertAdTask(isOrderData.get(j).getSdktype(), isOrderData.get(j), rl);
                    }
                }
            } else if ("Interstitial".equals(orders.get(i).getAdtype())) {
                if (orders.get(i).getData() != null && orders.get(i).getData().size() > 0) {
                    String interstitialData = GsonUtils.toJson(orders.get(i).getData());
                    Log.d("mrs", "=======zzz===========" + interstitialData);
                    SPUtils.getInstance().put("InterstitialData", interstitialData);
                }
            } else if ("NewsFeed".equals(orders.get(i).getAdtype())) {
                if (orders.get(i).getData() != null && orders.get(i).getData().size() > 0) {
                    String newsFeedData = GsonUtils.toJson(orders.get(i).getData());
                    SPUtils.getInstance().put("NewsFeedData", newsFeedData);
                }
            } else if ("IncentiveVideo".equals(orders.get(i).getAdtype())) {
                if (orders.get(i).getData() != null && orders.get(i).getData().size() > 0) {
                    String playVideoData = GsonUtils.toJson(orders.get(i).getData());
                    SPUtils.getInstance().put("IncentiveVideoData", playVideoData);
                }
            }
        }
    }

    private int FirstOrderIndex = 3;


    private void insertAdTask(int adId, NewHttpResultBean.IsOrderData orderData, RelativeLayout r) {
        // A positive ADConstant.ad_type_test forces every entry to that source, and ad_type_no_ad
        // queues nothing. SM is queued unconditionally; the other sources only when their id or
        // position is configured, and unknown ids are ignored. Each task is a Thread, so its body
        // runs off the main thread when nextAd starts it.
        if (ADConstant.ad_type_test > 0) {
            adId = ADConstant.ad_type_test;
        }
        if (!ADConstant.ad_type_no_ad) {
            switch (adId) {
                case SM_ID: {
                    AdTask.add(new Thread() {
                        @Override
                        public void run() {
                            AdTracker(SM_ID, REQUEST);
                            SmAd(orderData, r);
                        }
                    });
                    break;
                }
                case GDT_ID:
                    if (!TextUtils.isEmpty(ADConstant.GDT_APPID)) {
                        AdTask.add(new Thread() {
                            @Override
                            public void run() {
                                AdTracker(GDT_ID, REQUEST);
                                gdtAd(orderData, r);
                            }
                        });
                    }
                    break;
                case CSJ_ID:
                    if (!TextUtils.isEmpty(ADConstant.CSJ_CODEID)) {
                        AdTask.add(new Thread() {
                            @Override
                            public void run() {
                                AdTracker(CSJ_ID, REQUEST);
                                csjAD(orderData, r);
                            }
                        }
                        );
                    }
                    break;

                case HUAWEI_ID:
                    if (!TextUtils.isEmpty(ADConstant.TENCENT_GAME_APPID)) {
                        AdTask.add(new Thread() {
                            @Override
                            public void run() {
                                AdTracker(HUAWEI_ID, REQUEST);
                            }
                        });
                    }
                    break;
                case BD_ID:
                    if (!TextUtils.isEmpty(ADConstant.BD_CODEID)) {
                        AdTask.add(new Thread() {
                            @Override
                            public void run() {
                                AdTracker(BD_ID, REQUEST);
                                bdAd(orderData, r);
                            }
                        });
                    }
                    break;

                case (KUAISHOU_ID):
                    if (ADConstant.KS_SPLASH_POSID != 0) {
                        AdTask.add(new Thread() {
                            @Override
                            public void run() {
                                AdTracker(KUAISHOU_ID, REQUEST);
                                ksAd(orderData, r);
                            }
                        });
                    }
                    break;
            }
        }
    }

    private void ksAd(NewHttpResultBean.IsOrderData orderData, RelativeLayout r) {
        // Requests a Kuaishou splash with the mini window enabled; on load the view goes into the
        // slot and the same tag rule decides whether the slot enters the container.
        KsScene scene = new KsScene.Builder(ADConstant.KS_SPLASH_POSID).needShowMiniWindow(true).build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("ksad", "err:" + i + "_" + s);
                AdTracker(KUAISHOU_ID, FAIL);
            }

            @Override
            public void onRequestResult(int i) {
                Log.d("ksad", "adNumber:" + i);

            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                Log.d("ksad", "load:" + ksSplashScreenAd);
                AdTracker(KUAISHOU_ID, LOADED);
                addKSView(ksSplashScreenAd, r);
                RelativeLayout containerChildAt = (RelativeLayout) container.getChildAt(0);
                if (containerChildAt == null || containerChildAt.getTag() == null) {
                    AdTracker(KUAISHOU_ID, LOADED_NONE);
                    container.removeAllViews();
                    container.addView(r);
                    container.addView(buttons);
                } else {
                    int OldTag = (int) containerChildAt.getTag();
                    int NewTag = (int) r.getTag();
                    if (NewTag >= OldTag) {
                        AdTracker(KUAISHOU_ID, LOADED_OVER);
                        return;
                    } else {
                        AdTracker(KUAISHOU_ID, LOADED_OK);
                        container.removeAllViews();
                        container.addView(r);
                        container.addView(buttons);
                    }
                }
            }
        });
        initHandlerAdTime(orderData.getWait(), r);
    }

    private void addKSView(KsSplashScreenAd splashScreenAd, RelativeLayout containerView) {
        // Builds the ad view with listeners that mark the slot shown on start and post callbacks
        // when the ad ends or is skipped; unless the page is finishing, the view fills the slot
        // and the countdown restarts.
        View splashView = splashScreenAd.getView(this, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdClicked() {
                Log.d("ksad", "click");
                AdTracker(KUAISHOU_ID, CLICK);
            }

            @Override
            public void onAdShowError(int i, String s) {
                AdTracker(KUAISHOU_ID, 6);
                Log.d("ksad", "showErr:" + i + "_" + s);
            }

            @Override
            public void onAdShowStart() {
                Log.d("ksad", "showStart");
                AdTracker(KUAISHOU_ID, 31);
                if (myMap != null && containerView != null && containerView.getTag() != null) {
                    myMap.put((Integer) containerView.getTag(), true);
                }
                // Hides the preload container when the current layout includes one.
                View ksad_preload_container = findViewById(R.id.ksad_preload_container);
                if (ksad_preload_container != null)
                    ksad_preload_container.setVisibility(View.GONE);
                visibleSkipBtn();
            }

            @Override
            public void onAdShowEnd() {
                Log.d("ksad", "showEnd");
                // Posted rather than run directly, so the exit runs on the main thread after this
                // SDK callback returns.
                handlerInitSplash.post(callbacks);
                AdTracker(KUAISHOU_ID, SUCCESS);
            }

            @Override
            public void onSkippedAd() {
                Log.d("ksad", "skip");
                handlerInitSplash.post(callbacks);
                AdTracker(KUAISHOU_ID, FAIL_BUTTON);
            }

            @Override
            public void onDownloadTipsDialogShow() {
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
            }

            @Override
            public void onDownloadTipsDialogCancel() {
            }

        });
        if (!isFinishing()) {
            containerView.removeAllViews();
            splashView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            containerView.addView(splashView);
            mCountDownTimer.start();
        }
    }

    private void bdAd(NewHttpResultBean.IsOrderData orderData, RelativeLayout r) {
    }


    private void nextAd() {
        // VIP users skip every ad. Otherwise the next queued source starts on its own thread; an
        // empty queue means every source was tried, so the page leaves through callbacks.
        if (SharedPUtils.getIsVip(SplashBaseActivity.this)) {
            callbacks.run();
            return;
        }
        if (AdTask.size() != 0)
            AdTask.pop().start();
        else
            callbacks.run();
    }

    private void cleanLoop() {
        // Stops each timer that could end the splash: the countdown and all posts on both
        // handlers. callbacks calls it first so pending timed exits are dropped.
        mCountDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        handlerInitSplash.removeCallbacksAndMessages(null);
    }

    public void AdTracker(int adId, int state) {
        // Reports source and state with a fixed 1 as the second argument.
        AdHttpHolderUtils.report(adId, 1, state);
    }

    /**
     * onTick shows whole seconds left, so 3999 ms remaining reads as 3s; onFinish shows 0s and
     * posts callbacks on handlerInitSplash.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mTvSkip.setText("0s " + getResources().getString(R.string.jump_sdk));
            Log.d("mrs", "====onFinish=============");
            handlerInitSplash.post(callbacks);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tickCount++;
            long second = (millisUntilFinished / 1000);
            Log.d("mrs", second + "s "
                    + getResources().getString(R.string.jump_sdk));
            mTvSkip.setText(second + "s "
                    + getResources().getString(R.string.jump_sdk));

        }
    }

    int tickCount = 0;
    private Runnable restartPageRun;

    protected boolean isSuperBigAd() {
        // True registers SplashActivityLifecycleCallBack in onCreate.
        return true;
    }

    protected boolean useForegroundBackground() {
        return true;
    }


    /**
     * Handles CSJ's click-eye callbacks. The activity is held by a SoftReference, so finishing is
     * skipped if it has already been collected.
     */
    public static class SplashClickEyeListener implements ISplashClickEyeListener {
        private SoftReference<Activity> mActivity;
        private TTSplashAd mSplashAd;
        private View mSplashContainer;
        private boolean mIsFromSplashClickEye = false;

        public SplashClickEyeListener(Activity activity, TTSplashAd ad, View splashContainer, boolean isFromSplashClickEye) {
            mActivity = new SoftReference<>(activity);
            mSplashAd = ad;
            mSplashContainer = splashContainer;
            mIsFromSplashClickEye = isFromSplashClickEye;
        }

        @Override
        public boolean isSupportSplashClickEye(boolean isSupport) {
            SplashClickEyeManager manager = SplashClickEyeManager.getInstance();
            manager.setSupportSplashClickEye(isSupport);
            return false;
        }

        @Override
        public void onSplashClickEyeAnimationStart() {
            if (mIsFromSplashClickEye) {
                startSplashAnimationStart();
            }
        }

        @Override
        public void onSplashClickEyeAnimationFinish() {
            // The activity is finished only when this listener was built for click-eye use and the
            // manager recorded support; the manager's static data is cleared either way.
            SplashClickEyeManager manager = SplashClickEyeManager.getInstance();
            boolean isFromSplashClickEye = manager.isSupportSplashClickEye();
            if (mIsFromSplashClickEye && isFromSplashClickEye) {
                finishActivity();
            }
            manager.clearSplashStaticData();
        }

        private void finishActivity() {
            if (mActivity.get() != null) {
                mActivity.get().finish();
            }
        }

        /**
         * 开始开屏点睛动画
         */
        private void startSplashAnimationStart() {
            // Does nothing once the activity, ad or container is gone. Otherwise the container
            // animates into the content view, and at the end the ad is told the animation has
            // finished.
            if (mActivity.get() == null || mSplashAd == null || mSplashContainer == null) {
                return;
            }
            SplashClickEyeManager manager = SplashClickEyeManager.getInstance();
            ViewGroup decorView = mActivity.get().findViewById(android.R.id.content);
            manager.startSplashClickEyeAnimation(mSplashContainer, decorView, decorView, new SplashClickEyeManager.AnimationCallBack() {
                @Override
                public void animationStart(int animationDuration) {

                }

                @Override
                public void animationEnd() {
                    if (mSplashAd != null) {
                        mSplashAd.splashClickEyeAnimationFinish();
                    }
                }
            });
        }
    }
}
