/*
 * Drives SplashActivity under Robolectric through its first-run consent dialog, the privacy link,
 * a decline, and the ad-configuration request, and checks which activity it starts next. setUp
 * clears shared preferences so every test begins as a first launch, points OkHttpUtils at the
 * local server that StandInServer.start() returns, and keeps NetThreadHelper on loopback. launch()
 * builds the splash from a launcher intent and idles the main looper. awaitConfiguration() then
 * spins the looper with real sleeps, because idling alone does not give the network request
 * wall-clock time to answer. Results are read from SPStaticUtils keys, from ShadowDialog and from
 * the next started intent that the activity's shadow records.
 */
package com.syritec.kuaichuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Preference key where the splash records the user's agreement: the first test expects true
     * after agreeing, and the decline test expects the key to be absent.
     */
    private static final String CONSENT = "KEY_IS_SHOW_PRIVACYDIALOG";

    @Before
    public void setUp() {
        // Without this, consent or ad settings left by an earlier test would skip the dialog and
        // change the path the splash takes.
        SPStaticUtils.clear();
        OkHttpUtils.setBaseUrl(StandInServer.start());
        // Both addresses are loopback, so NetThreadHelper's broadcasts and sockets never leave the
        // machine.
        NetThreadHelper.setBroadcastAddress("127.0.0.1");
        NetThreadHelper.setBindAddress("127.0.0.1");
    }

    /** The base URL is static: leave it on the stand-in server for the classes that follow. */
    @After
    public void tearDown() {
        OkHttpUtils.setBaseUrl(StandInServer.start());
    }

    /** Starts the splash as the launcher does and lets it draw its window. */
    private SplashActivity launch() {
        // Drops the ad setting stored by a previous launch, so awaitConfiguration waits for this
        // launch's request. The second launch in the first test would otherwise return at once.
        SPStaticUtils.remove("Close_App_isOpen_ad");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume; the idle that follows runs work those steps
        // posted, such as showing the consent dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** Runs the main looper until the ad configuration is stored (at most 10 s), then until the splash leaves. */
    private void awaitConfiguration(SplashActivity splash) throws InterruptedException {
        // At most 500 rounds of 20 ms of real sleep, about 10 s, and it stops as soon as the key
        // appears. On timeout nothing fails here; the caller's assertions do.
        for (int i = 0; i < 500 && !SPStaticUtils.contains("Close_App_isOpen_ad"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // At most 100 rounds, each advancing the looper clock by 100 ms, which gives up to 10 s of
        // looper time for delays the splash posts before it finishes.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private AlertDialog consentDialog() {
        // The latest dialog can be an earlier, dismissed one; the second launch in the first test
        // sees the first launch's dialog. Mapping a dialog that is not showing to null lets
        // callers assert that none appeared.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Intent assertOpensMain(SplashActivity splash) {
        // Robolectric removes the intent from its queue, so a later call for the same activity
        // returns null. The intent is returned so the first test can build MainActivity from it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstStartAsksConsentThenReachesMainScreenAndSecondStartDoesNot() throws Exception {
        SplashActivity splash = launch();
        assertEquals("闪传", ((TextView) splash.findViewById(R.id.appname_text)).getText().toString());
        AlertDialog dialog = consentDialog();
        assertNotNull(dialog);
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Before the user agrees, the splash must not start anything.
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SPStaticUtils.getBoolean(CONSENT));
        awaitConfiguration(splash);
        // The stand-in turns ads on; its network has no ad, so the splash goes on and Mine offers VIP.
        assertTrue(SPStaticUtils.getBoolean("is_open_ad"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, assertOpensMain(splash)).setup().get();
        main.findViewById(R.id.ll_tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.iv_open_vip).isShown());

        // setUp does not run again, so the consent stored above persists and this launch must show
        // no dialog.
        SplashActivity second = launch();
        assertNull(consentDialog());
        awaitConfiguration(second);
        assertOpensMain(second);
    }

    @Test
    public void consentLinkOpensThePrivacyPage() {
        SplashActivity splash = launch();
        TextView message = consentDialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        // Finds where the link text begins and takes the first ClickableSpan over its first
        // character. It calls onClick directly with the message view instead of touching the
        // screen.
        int at = text.toString().indexOf("《隐私政策》");
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(message);
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());

        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class, page).setup().get();
        assertEquals("隐私政策", ((TextView) web.findViewById(com.jalbedor.R.id.tv_web_title)).getText().toString());
        // The web page must load exactly CommonUtils.PRIVACY_URL, read back through the WebView's
        // shadow.
        assertEquals(CommonUtils.PRIVACY_URL, shadowOf((WebView) web.findViewById(com.jalbedor.R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void declineStoresNoConsentClosesSplashAndOpensNothing() {
        SplashActivity splash = launch();
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advances the looper clock 6 s so that any delayed work posted after the decline has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // contains, rather than getBoolean, proves that no value was written at all, not even
        // false.
        assertFalse(SPStaticUtils.contains(CONSENT));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** A subclass turns ads on with its own network order (3, CSJ): the loader runs and the splash goes on. */
    @Test
    public void adsOnByNetworkIdLoadsThatNetworkAndReachesMainScreen() throws Exception {
        // With consent already stored, no dialog is shown and the splash goes straight to its
        // configuration request.
        SPStaticUtils.put(CONSENT, true);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler collects exceptions thrown on any thread, including ones from the ad
        // loader's callbacks, which would otherwise pass unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            SplashActivity splash = launch();
            splash.yesAd(3);
            awaitConfiguration(splash);
            // Comparing against an empty list puts any caught exceptions in the failure message.
            assertEquals(Collections.emptyList(), crashes);
            assertOpensMain(splash);
        } finally {
            // Restored even when an assertion fails, so the collector does not leak into later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void failedConfigurationTurnsAdsOffAndStillReachesMainScreen() throws Exception {
        SPStaticUtils.put(CONSENT, true);
        // Ads start switched on, so the test can show that the failed request switches them off.
        SPStaticUtils.put("is_open_ad", true);
        // Nothing listens on port 1: the request fails.
        OkHttpUtils.setBaseUrl("http://127.0.0.1:1");
        SplashActivity splash = launch();
        awaitConfiguration(splash);
        // The default of true means an absent key also fails the check: it passes only if false
        // was actually written.
        assertFalse(SPStaticUtils.getBoolean("is_open_ad", true));
        assertOpensMain(splash);
    }
}
