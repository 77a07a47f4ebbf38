/*
 * Drives MainActivity under Robolectric through tab switching, the location-permission prompt
 * before the transfer page, the gate that puts a second transfer behind login and VIP status,
 * device registration and user-info refresh at start, the expiry reminder, and polling while a
 * payment is pending. setUp resets shared preferences and pending files, points HTTP at the
 * address StandInServer.start() returns and keeps UDP traffic on loopback. open() idles the main
 * looper so start-up work has run. Server answers arrive off the main thread, so tests poll with
 * waitFor and call settle() before reading stored values.
 */
package com.syritec.kuaichuan.activity;

import static com.syritec.kuaichuan.TestHelpers.findButton;
import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.login.ui.UserLoginActivity;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.TestHelpers;
import com.syritec.kuaichuan.dialog.VipRenewalReminderDialog;
import com.syritec.kuaichuan.fragment.HomeFragment;
import com.syritec.kuaichuan.fragment.MineFragment;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.syritec.kuaichuan.utils.VipReminderHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import standin.SignInService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Because DAY is a long, 365 * DAY is computed in long arithmetic: 31,536,000,000 ms, which
     * would overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both preference stores are cleared so flags such as trans_success and payment_pending
        // from another test cannot close the VIP gate or start polling.
        SPStaticUtils.clear();
        SPUtils.getInstance().clear();
        TestHelpers.enableClicks();
        // Pending paths are static on MainActivity, so a value set by one test would otherwise
        // reach the next.
        MainActivity.clearPendingFiles();
        OkHttpUtils.setBaseUrl(StandInServer.start());
        NetThreadHelper.setBroadcastAddress("127.0.0.1");
        NetThreadHelper.setBindAddress("127.0.0.1");
    }

    @Test
    public void tabsShowTheirPageAndIcons() {
        MainActivity main = open();
        main.findViewById(R.id.ll_tab_mine).performClick();
        idle();
        // Tabs hide and show fragments rather than replacing them, so both stay in the fragment
        // manager and page() can find each one.
        assertFalse(page(main, MineFragment.class).isHidden());
        assertTrue(page(main, HomeFragment.class).isHidden());
        // The selected tab shows the "_fill" icon and the other tab shows the plain one;
        // assertIcon compares the resource each drawable was created from.
        assertIcon(main, R.id.iv_tab_mine, R.mipmap.main_mine_fill);
        assertIcon(main, R.id.iv_tab_home, R.mipmap.main_home);

        main.findViewById(R.id.ll_tab_home).performClick();
        idle();
        assertFalse(page(main, HomeFragment.class).isHidden());
        assertTrue(page(main, MineFragment.class).isHidden());
        assertIcon(main, R.id.iv_tab_home, R.mipmap.main_home_fill);
        assertIcon(main, R.id.iv_tab_mine, R.mipmap.main_mine);
    }

    @Test
    public void transferTabAsksLocationThenOpensTransferPageBehindVipGate() {
        // Paths are separated by \0, and the whole string must reach WiFiDirectActivity unchanged
        // as the "filePaths" extra.
        MainActivity.setPendingFilePaths("/sdcard/a.jpg\0/sdcard/b.mp3");
        MainActivity main = open();
        ShadowActivity shadow = shadowOf(main);

        tapTransfer(main);
        // answerPermission consumes the permission-request intent, so a null next activity here
        // means the denial started nothing.
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadow.getNextStartedActivity());

        tapTransfer(main);
        // trans_success is unset, so the VIP gate lets this first transfer through once location
        // is granted.
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(WiFiDirectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/a.jpg\0/sdcard/b.mp3", started.getStringExtra("filePaths"));
    }

    @Test
    public void vipGateBranches() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = open();
        // A false return means the gate does not block: no transfer has succeeded yet.
        assertFalse(MainActivity.checkVipRequirementForSecondTransfer(main));

        // After a successful transfer the gate blocks, returns true and shows its dialog.
        SPUtils.getInstance().put("trans_success", true);
        // Not logged in: the dialog's button leads to the login page, expecting its result.
        assertTrue(MainActivity.checkVipRequirementForSecondTransfer(main));
        findButton(ShadowDialog.getLatestDialog(), "立即开通").performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1002, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("needGoToVip", false));

        // Logged in but not VIP: the button opens the VIP page.
        SharedPUtils.setUserSuccess(app, true);
        assertTrue(MainActivity.checkVipRequirementForSecondTransfer(main));
        findButton(ShadowDialog.getLatestDialog(), "立即开通").performClick();
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberVipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("kefusj0", vip.getStringExtra("kfNumber"));

        // VIP without login still meets the gate; logged-in VIP passes and the page opens.
        SharedPUtils.setUserSuccess(app, false);
        SharedPUtils.setIsVip(app, true);
        // Blocking continues until login and VIP are both set, as the next two checks show.
        assertTrue(MainActivity.checkVipRequirementForSecondTransfer(main));
        SharedPUtils.setUserSuccess(app, true);
        assertFalse(MainActivity.checkVipRequirementForSecondTransfer(main));
        tapTransfer(main);
        assertEquals(WiFiDirectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartRegistersDeviceThenLaterStartsAskUserInfo() {
        open();
        // With no token stored, start-up registers the device and saves a token and member id;
        // waitFor covers the off-thread answer.
        waitFor(() -> !SharedPUtils.getString(app, "userOfflinetoken").isEmpty());
        String token = SharedPUtils.getString(app, "userOfflinetoken");
        assertFalse(SharedPUtils.getString(app, "userMemberId").isEmpty());

        open();
        // Once a token exists, a start makes exactly one user-info request instead of registering
        // again.
        waitFor(() -> SignInService.userInfoCalls(token) == 1);
        settle();
        assertFalse(SharedPUtils.getIsVip(app));
        assertEquals("", SharedPUtils.getVipExpire(app));
        assertEquals(token, SharedPUtils.getString(app, "userOfflinetoken"));
    }

    @Test
    public void pastVipExpiryShowsExpiredReminderThatLeadsToVipPage() {
        // The expiry is one day in the past, and the reminder only appears after the looper is
        // advanced one second.
        SharedPUtils.setVipExpire(app, date(-DAY));
        MainActivity main = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VipRenewalReminderDialog);
        assertEquals("会员已过期", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_renewal).performClick();
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberVipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("kefusj0", vip.getStringExtra("kfNumber"));
    }

    @Test
    public void reminderOnlyForNearOrPastExpiry() {
        MainActivity main = open();
        // An expiry 60 days ahead is neither past nor near, so showReminderDialog shows nothing.
        SharedPUtils.setVipExpire(app, date(60 * DAY));
        VipReminderHelper.showReminderDialog(main);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pendingPaymentPollsUntilPaid() {
        // A token unique to this run ensures userInfoCalls counts only this test's requests.
        String token = "tok-pay-" + System.nanoTime();
        SharedPUtils.putString(app, "userOfflinetoken", token);
        SPUtils.getInstance().put("payment_pending", true);
        open();
        // The start's own user-info request plus the first poll.
        waitFor(() -> SignInService.userInfoCalls(token) >= 2);
        // Advancing five seconds is enough to trigger another poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> SignInService.userInfoCalls(token) >= 3);
        settle();
        assertFalse(SharedPUtils.getIsVip(app));
        assertTrue(SPUtils.getInstance().getBoolean("payment_pending"));

        String paidUntil = date(365 * DAY);
        SignInService.setVip(token, paidUntil);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> SharedPUtils.getIsVip(app));
        assertEquals(paidUntil, SharedPUtils.getVipExpire(app));
        // getBoolean defaults to true here, so the check passes only if the flag was stored as
        // false, not merely removed.
        assertFalse(SPUtils.getInstance().getBoolean("payment_pending", true));

        int calls = SignInService.userInfoCalls(token);
        // Thirty more seconds with no new calls shows that polling stopped once the payment was
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(calls, SignInService.userInfoCalls(token));
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .setup().get();
        idle();
        return main;
    }

    private void tapTransfer(MainActivity main) {
        main.findViewById(R.id.ll_tab_transfer).performClick();
        idle();
    }

    /** Answers the system's permission request the way the permission screen does. */
    private void answerPermission(MainActivity main, int result) {
        // Activity.requestPermissions shows up as a started activity carrying the requested names
        // in this extra.
        Intent request = shadowOf(main).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting only on success keeps later checkSelfPermission calls in line with the
            // reported result.
            shadowOf(app).grantPermissions(names);
        }
        // Returning the names and results under the same extras lets the activity route this
        // result to its permission callback.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails the test when no fragment of the requested type has been added.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void assertIcon(MainActivity main, int viewId, int resId) {
        ImageView icon = main.findViewById(viewId);
        assertEquals(resId, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String date(long fromNow) {
        // Formats now plus the offset in this pattern; a negative offset gives a past expiry.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() + fromNow));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets every answer on its way reach its callback on the main thread. */
    private static void settle() {
        // Zero running OkHttp calls means every response has arrived, and the following idle runs
        // the callbacks they posted to the main thread.
        waitFor(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
    }
}
