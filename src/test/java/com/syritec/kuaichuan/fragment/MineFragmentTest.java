/*
 * Robolectric tests of MainActivity's Mine tab and the screens it opens: login, VIP purchase,
 * personalisation, web pages, the contact dialog and cache cleanup. setUp wipes the preferences
 * that hold login and VIP state, grants storage, points the network layer at StandInServer and
 * loopback, and turns "is_open_ad" on. Tests call openMine(), sometimes after logIn, then click
 * views in the fragment view held in mine and pop started intents with nextStarted. Robolectric
 * only records started activities, so each one is built by hand from its intent, and its result is
 * fed back to the main screen with receiveResult.
 */
package com.syritec.kuaichuan.fragment;

import static com.syritec.kuaichuan.TestHelpers.findButton;
import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.TestHelpers;
import com.syritec.kuaichuan.activity.IndividuationActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.activity.MemberVipActivity;
import com.syritec.kuaichuan.activity.UserLoginActivity;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    private Context app;
    /**
     * Kept so a test can pause and resume the main screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root view of MineFragment; replaced when the fragment rebuilds its view.
     */
    private View mine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SPStaticUtils.clear();
        SPUtils.getInstance().clear();
        // commit() writes synchronously, so the cleared login preferences are in place before any
        // activity reads them.
        app.getSharedPreferences("jalbedor_login", Context.MODE_PRIVATE).edit().clear().commit();
        TestHelpers.enableClicks();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OkHttpUtils.setBaseUrl(StandInServer.start());
        NetThreadHelper.setBroadcastAddress("127.0.0.1");
        NetThreadHelper.setBindAddress("127.0.0.1");
        // The ad flag is on so the recommendation banner shows by default.
        SPStaticUtils.put("is_open_ad", true);
    }

    /** The main screen with the Mine tab chosen. */
    private void openMine() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab click commits a fragment change that only applies once the looper is idled.
        main.findViewById(R.id.ll_tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                mine = fragment.getView();
            }
        }
        assertTrue(mine.isShown());
        // Intents started while the screen opened are dropped, so nextStarted sees only those the
        // test causes.
        shadowOf(main).clearNextStartedActivities();
    }

    private String text(int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }

    /**
     * Each call pops one recorded intent and returns null when none is left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cacheSizeShowsAndCleaningEmptiesTheCache() throws Exception {
        // 4096 bytes in the internal cache plus 2048 in a folder of the external cache make 6144
        // bytes, shown as 6.00KB.
        Files.write(new File(app.getCacheDir(), "a.tmp").toPath(), new byte[4096]);
        File sub = new File(app.getExternalCacheDir(), "img");
        sub.mkdirs();
        Files.write(new File(sub, "b.tmp").toPath(), new byte[2048]);
        openMine();
        assertEquals("6.00KB", text(R.id.tv_size));

        mine.findViewById(R.id.ll_cache).performClick();
        // Cleanup removes files in both caches, including the nested folder.
        assertEquals("0B", text(R.id.tv_size));
        assertFalse(new File(app.getCacheDir(), "a.tmp").exists());
        assertFalse(new File(sub, "b.tmp").exists());
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementPrivacyIcpAndContactUs() {
        openMine();
        mine.findViewById(R.id.ll_agreement).performClick();
        Intent agreement = nextStarted(main);
        assertEquals(CommonWebViewActivity.class.getName(), agreement.getComponent().getClassName());
        mine.findViewById(R.id.ll_privacy).performClick();
        Intent privacy = nextStarted(main);
        assertEquals(CommonWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        // Agreement and privacy open the same web activity with different url extras.
        assertFalse(agreement.getStringExtra("url").equals(privacy.getStringExtra("url")));
        mine.findViewById(R.id.ll_ipc).performClick();
        assertEquals("https://beian.miit.gov.cn/", nextStarted(main).getStringExtra("url"));

        mine.findViewById(R.id.ll_contact_us).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button copies the contact address; the looper is idled before the clipboard
        // is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@vendor.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openVipLoggedOutLogsInThenOpensVipOnceAndLogsOut() {
        openMine();
        // This text shows when no user is logged in.
        assertEquals("点击登录", text(R.id.tv_device_name));
        mine.findViewById(R.id.iv_open_vip).performClick();
        Intent toLogin = nextStarted(main);
        assertEquals(UserLoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // On this path the login page finishes with RESULT_OK and starts nothing itself.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(nextStarted(login));

        // Fed the login result, the main screen opens the VIP page once, with "kefusj0" as
        // kfNumber.
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent toVip = nextStarted(main);
        assertEquals(MemberVipActivity.class.getName(), toVip.getComponent().getClassName());
        assertEquals("kefusj0", toVip.getStringExtra("kfNumber"));
        assertNull(nextStarted(main));

        // When logged in, the name field shows the device model and the logout and write-off
        // buttons appear.
        assertEquals(android.os.Build.MODEL, text(R.id.tv_device_name));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_logout).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_wirteoff).getVisibility());
        mine.findViewById(R.id.tv_logout).performClick();
        assertEquals("点击登录", text(R.id.tv_device_name));
        assertEquals(View.GONE, mine.findViewById(R.id.tv_logout).getVisibility());
    }

    /** The main screen's VIP gate: the login page opens the VIP page itself, and the main screen not again. */
    @Test
    public void loginFromTheTransferGateOpensVipOnce() {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With "trans_success" set, opening the transfer tab shows the VIP gate dialog.
        SPUtils.getInstance().put("trans_success", true);
        openMine();
        main.findViewById(R.id.ll_tab_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        findButton(ShadowDialog.getLatestDialog(), "立即开通").performClick();
        Intent toLogin = nextStarted(main);

        // The gate leads to the login library's own UserLoginActivity, a different class from the
        // one in the app's activity package.
        Activity login = Robolectric.buildActivity(com.jalbedor.login.ui.UserLoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000002");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // Here the login page opens the VIP page itself and flags that in its result, so the main
        // screen must start nothing more.
        assertEquals(MemberVipActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("vipAlreadyOpened", false));
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertNull(nextStarted(main));
    }

    @Test
    public void monthlyPlanRecommendsAnnualAndTheUnpaidOrderLeavesVipOff() {
        // Logged in beforehand, so the VIP button opens the VIP page without login.
        logIn("tok-vip-page");
        openMine();
        mine.findViewById(R.id.iv_open_vip).performClick();
        Activity vip = Robolectric.buildActivity(MemberVipActivity.class, nextStarted(main)).setup().get();
        LinearLayout plans = vip.findViewById(R.id.ll_prices);
        // The three plans arrive from the server, so the test waits until they are added.
        waitFor(() -> plans.getChildCount() == 3);

        TextView monthly = (TextView) plans.getChildAt(0);
        assertTrue(monthly.getText().toString().startsWith("月度会员"));
        monthly.performClick();
        // Choosing the monthly plan shows a dialog promoting the annual one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("年度会员仅88.8元！", ((TextView) dialog.findViewById(R.id.tv_annual_price)).getText().toString());
        assertEquals("现在充值立省91.2元！", ((TextView) dialog.findViewById(R.id.tv_save_price)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the dialog keeps the monthly plan selected.
        assertTrue(monthly.isSelected());

        vip.findViewById(R.id.btn_buy).performClick();
        // Buying marks a payment as pending, while VIP stays off because nothing was paid.
        waitFor(() -> SPUtils.getInstance().getBoolean("payment_pending"));
        assertFalse(SharedPUtils.getIsVip(app));
    }

    private void logIn(String token) {
        // Writes the user and the success flag directly, skipping the login screen.
        SharedPUtils.setUserLogin(app, GsonUtils.fromJson("{\"userid\":\"1\",\"token\":\"" + token + "\"}",
                UserBean.User.class));
        SharedPUtils.setUserSuccess(app, true);
    }

    /** The page's view is rebuilt while the fragment lives on; the rebuilt view follows a login. */
    @Test
    public void rebuiltPageFollowsLogin() {
        openMine();
        Fragment page = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                page = fragment;
            }
        }
        // Detach then attach destroys and recreates the fragment's view while the instance lives
        // on; commitNow applies each step at once.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        mine = page.getView();
        logIn("tok-rebuilt");
        // The login event must update the rebuilt view, not the one destroyed by detach.
        EventBus.getDefault().post(new MessageEvent("登录成功"));
        assertEquals(android.os.Build.MODEL, text(R.id.tv_device_name));
    }

    @Test
    public void emptyPhoneNumberIsRefused() {
        openMine();
        mine.findViewById(R.id.ll_user).performClick();
        Intent toLogin = nextStarted(main);
        Activity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        // Clicked with no phone entered: a toast, no finish, no login.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(SharedPUtils.getUserSuccess(app));
    }

    @Test
    public void personalisationOffHidesTheRecommendationBanner() {
        openMine();
        // The banner is visible while personalisation is on.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_recommend).getVisibility());
        mine.findViewById(R.id.ll_individuation).performClick();
        Intent toPage = nextStarted(main);
        assertEquals(IndividuationActivity.class.getName(), toPage.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(IndividuationActivity.class, toPage).setup().get();
        SwitchCompat recommend = page.findViewById(R.id.switch_recommend);
        assertTrue(recommend.isChecked());
        // The switch is turned off, then the page closes.
        recommend.performClick();
        page.finish();

        // Pausing and resuming lets the main screen read the changed setting before the home tab
        // is shown.
        controller.pause().resume();
        main.findViewById(R.id.ll_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.rl_recommend).getVisibility());
    }
}
