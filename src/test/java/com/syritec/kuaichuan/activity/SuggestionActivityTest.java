/*
 * Drives SuggestionActivity under Robolectric against the HTTP server whose base URL
 * StandInServer.start() returns, and points OkHttpUtils at that server before each test. Each test
 * opens the activity with open(), fills or taps its views, then calls settle() so OkHttp finishes
 * and its main-thread callbacks run before the test checks toasts, finishing state or started
 * intents. The server side is checked as well. token() registers this test's device again to get
 * the token the app used, and get() reads the stored subject list directly. A new device id per
 * test keeps each test's feedback history apart.
 */
package com.syritec.kuaichuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.snmi_sugg.SuggestionDetailsActivity;
import com.syritec.kuaichuan.R;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Dispatcher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

    /**
     * Package name the app writes into the stored content string and sends on device registration;
     * the assertions expect it verbatim.
     */
    private static final String PKG = "com.syritec.kuaichuan";

    private Application app;
    /**
     * Base URL of the main server; get() always reads from it, even while OkHttpUtils points at
     * another server.
     */
    private String base;
    private String deviceId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same URL is kept for get() and given to OkHttpUtils, so the activity's requests and
        // the test's direct reads reach one server.
        base = StandInServer.start();
        OkHttpUtils.setBaseUrl(base);
        // A device of its own for each test, so each test has its own token and history.
        deviceId = "device-" + System.nanoTime();
        // Written before any activity opens, so the app registers under this id;
        // serverError_leavesTheFormFilled overwrites it with null afterwards.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    @Test
    public void submitWithTypeAndPhone_storesContentStringAndCloses() throws Exception {
        SuggestionActivity activity = open();
        submit(activity, "卡顿", R.id.fault_rb, "13800138000");

        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The activity does not expose its token, so token() registers the same device and package
        // again to get it, and the history is read straight from the server.
        String list = get("/feedback/GetSubjectListByToken?token=" + enc(token()));
        // content + type + package + phone + version name and code, stored with topic and channel
        assertTrue(list, list.contains("\"SubjectContent\":\"卡顿_类型:故障_" + PKG + "电话:13800138000_1.0_1\""));
        // Only the prefixes of topic and channel are checked, not their full values.
        assertTrue(list, list.contains("\"TopicId\":\"topic") && list.contains("\"ChannelId\":\"channel"));
    }

    @Test
    public void history_listsOwnFeedbackAndOpensDetails() throws Exception {
        // An empty phone is accepted here, unlike the three-digit one below; a second activity is
        // then opened so its history is loaded from the server.
        submit(open(), "卡顿", R.id.fault_rb, "");

        SuggestionActivity activity = open();
        // Tapping the my-feedback text requests the history list, and settle() waits for the
        // answer.
        activity.findViewById(R.id.Myfeedback_text).performClick();
        settle();
        RecyclerView list = activity.findViewById(R.id.feedback_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Robolectric does not lay out the RecyclerView by itself, so it is measured and laid out
        // at a fixed size to create the row view that gets clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuggestionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The "kfNumber" extra given in open() is passed on under the key "mKfNumber".
        assertEquals("客服号", next.getStringExtra("mKfNumber"));
        // The details screen is built from the captured intent; settle() lets its own requests
        // finish before its text is read.
        SuggestionDetailsActivity details = Robolectric.buildActivity(SuggestionDetailsActivity.class, next)
                .setup().get();
        settle();
        TextView content = details.findViewById(com.jalbedor.R.id.tv_detail_content);
        // With an empty phone, "电话:" is followed directly by "_".
        assertEquals("卡顿_类型:故障_" + PKG + "电话:_1.0_1", content.getText().toString());
    }

    @Test
    public void malformedHistoryAnswer_leavesTheListEmpty() throws Exception {
        // Answers as the stand-in server does, but the history with a page that is not JSON.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path except the history list is answered by fetching it from the main server, so
        // registration still works; the history gets an HTML page.
        busy.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body;
            try {
                // The handler may only throw IOException, so failures of get() are wrapped.
                body = (path.contains("GetSubjectListByToken") ? "<html>busy</html>" : get(path)).getBytes("UTF-8");
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            OkHttpUtils.setBaseUrl("http://127.0.0.1:" + busy.getAddress().getPort());
            SuggestionActivity activity = open();
            activity.findViewById(R.id.Myfeedback_text).performClick();
            settle();
            // The adapter exists but holds no rows: an answer that cannot be parsed leaves the
            // list empty. The base URL stays at the stopped server until setUp resets it.
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.feedback_list)).getAdapter().getItemCount());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            busy.stop(0);
        }
    }

    @Test
    public void customerService_showsTheNumber() throws Exception {
        SuggestionActivity activity = open();
        // Tapping this view opens a dialog whose message holds the number passed as "kfNumber" in
        // open().
        activity.findViewById(R.id.qusion_text).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("客服号"));
    }

    @Test
    public void emptyText_isRefusedAndNothingSent() throws Exception {
        SuggestionActivity activity = open();
        // The button is clicked with no text entered.
        activity.findViewById(R.id.feedback_btn).performClick();

        assertEquals("反馈意见不能为空", ShadowToast.getTextOfLatestToast());
        assertNothingSent(activity);
    }

    @Test
    public void phoneNotElevenDigits_isRefusedAndNothingSent() throws Exception {
        SuggestionActivity activity = open();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("卡顿");
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText("123");
        activity.findViewById(R.id.feedback_btn).performClick();

        assertEquals("手机号码无效，请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        assertNothingSent(activity);
    }

    @Test
    public void serverError_leavesTheFormFilled() throws Exception {
        // A device without an id gets no token, and the server refuses a subject without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        SuggestionActivity activity = open();
        submit(activity, "卡顿", R.id.fault_rb, "13800138000");

        assertEquals("反馈失败", ShadowToast.getTextOfLatestToast());
        // On failure the activity stays open and keeps what the user typed.
        assertFalse(activity.isFinishing());
        assertEquals("卡顿", ((EditText) activity.findViewById(R.id.feedback_content)).getText().toString());
        assertEquals("13800138000", ((EditText) activity.findViewById(R.id.feedback_contact)).getText().toString());
    }

    private SuggestionActivity open() throws InterruptedException {
        // The "kfNumber" extra later shows in the customer-service dialog and in the details
        // intent.
        Intent intent = new Intent(app, SuggestionActivity.class).putExtra("kfNumber", "客服号");
        // setup() runs create, start and resume; settle() then waits for any requests the activity
        // makes while opening.
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void submit(SuggestionActivity activity, String text, int typeId, String phone)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(text);
        // The type button is clicked before submit so the chosen type goes into the content.
        activity.findViewById(typeId).performClick();
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText(phone);
        activity.findViewById(R.id.feedback_btn).performClick();
        settle();
    }

    private void assertNothingSent(SuggestionActivity activity) throws Exception {
        // No running call right after the click shows the refusal came before any request; queued
        // calls are not counted here.
        assertEquals(0, OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount());
        assertFalse(activity.isFinishing());
        // An empty detail list means nothing was stored under this device's token.
        assertEquals("{\"code\":200,\"detail\":[]}", get("/feedback/GetSubjectListByToken?token=" + enc(token())));
    }

    /** Idles the main looper until every request has been answered and its callback has run. */
    private static void settle() throws InterruptedException {
        // Up to 500 rounds 10 ms apart, about five seconds, before the test fails.
        Dispatcher dispatcher = OkHttpUtils.getOkHttpClient().dispatcher();
        for (int i = 0; i < 500; i++) {
            // Idling first runs posted work that may enqueue further requests, so the counts are
            // read after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0) {
                // A call just finished may have posted its callback, so the looper is idled once
                // more before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("the stand-in server did not answer");
    }

    /** This device's token, as the server gives it again for the same device and package. */
    private String token() throws Exception {
        String answer = get("/feedback/DeviceRegist?DeviceId=" + enc(deviceId) + "&PkgName=" + PKG);
        // The leading ".*" is greedy, so the last "token" value in the answer is taken; if none
        // matches, replaceAll returns the whole answer unchanged, and "." does not cross line
        // breaks.
        return answer.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(base + path).openStream()) {
            // The "\\A" delimiter makes next() return the whole stream; an empty body makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(s, "UTF-8");
    }
}
