/*
 * Drives the QR connection flow of the Wi-Fi Direct screens under Robolectric, from showing and
 * scanning a connection code to matching the scanned peer and sending files to a receiving screen.
 * P2pHost replaces WifiP2pManager for every test and records in a static field which device
 * address a screen asked to connect to. Peer lists and connection changes reach the screens only
 * as broadcasts, which run once the main looper is idled, so each test broadcasts first and then
 * calls idle before asserting. Codes are built with the same ConnectionInfo JSON the app parses.
 */
package com.jalbedor.wifidirect.ui;

import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalbedor.R;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.utils.NetworkUtils;
import com.jalbedor.wifidirect.utils.QRCodeUtils;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.syritec.kuaichuan.TestHelpers;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * The shadow registration makes every WifiP2pManager in these tests answer through P2pHost, so
 * discovery and connect calls never need real radio state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectQrFlowTest.P2pHost.class)
public class WifiDirectQrFlowTest {

    /** The host's WiFi P2P stand-in: Robolectric's shadow plus peer discovery, noting the peer asked for. */
    @Implements(WifiP2pManager.class)
    public static class P2pHost extends ShadowWifiP2pManager {
        /**
         * Static because Robolectric makes a new shadow per manager instance; setUp clears it, and
         * tests that open a second screen clear it again before reusing it.
         */
        static String connectedAddress;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            // Success is posted rather than called inline, so the screen sees it only on the next
            // main-looper idle, as with a real asynchronous callback.
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }

        @Override
        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener l) {
            // Recorded before delegating, so the test sees the requested address even if the base
            // shadow never reports back.
            connectedAddress = config.deviceAddress;
            // Keeps Robolectric's own connect handling, including its listener callback, in place.
            super.connect(c, config, l);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        P2pHost.connectedAddress = null;
        // The transfer service is made to use loopback, so the sending and receiving screens of
        // the file test meet on this one host.
        WifiDirectTransferService.setBindAddress("127.0.0.1");
        // Both permissions are granted up front, so camera and location checks in the screens pass
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void qrScreenShowsDecodableConnectionCode() throws Exception {
        // The service must be registered for binding before the activity starts, or the activity's
        // bind request would never connect.
        ServiceController<WifiDirectTransferService> service = bindableService();
        ActivityController<QRCodeConnectionActivity> controller =
                Robolectric.buildActivity(QRCodeConnectionActivity.class).setup();
        Activity qr = controller.get();
        // Runs the posted work of setup, including the service start request, before it is
        // checked.
        idle();
        assertEquals("START_TRANSFER", shadowOf(app).getNextStartedService().getAction());

        // Reads back the bitmap the screen placed in its image view, which the following lines
        // decode as a scanner would.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells ZXing the image is only the code, unrotated and with its quiet zone,
        // which fits a generated bitmap and skips locating the code.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        QRCodeUtils.ConnectionInfo info = QRCodeUtils.parseConnectionInfo(text);
        assertEquals(NetworkUtils.getDeviceName(), info.deviceName);
        assertFalse(info.ipAddress.isEmpty());
        // The screen is expected to advertise port 8888, the same port the other tests put into
        // their codes.
        assertEquals(8888, info.port);
        assertFalse(info.sessionId.isEmpty());

        // The activity is torn down before the service so that unbinding happens while the service
        // still exists.
        controller.pause().stop().destroy();
        service.destroy();
    }

    @Test
    public void scanScreenReturnsValidCodeAndRejectsBadOnes() {
        CustomCaptureActivity scan = Robolectric.buildActivity(CustomCaptureActivity.class).setup().get();
        // Two rejected inputs: an empty string, and a well-formed code whose port 70000 lies above
        // 65535, the largest TCP port.
        for (String bad : new String[]{"", code("Pixel 7 Pro", 70000)}) {
            // The result is handed straight to onActivityResult, standing in for the external
            // scanner's reply; the request code is only passed through.
            scan.onActivityResult(0xC0DE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", bad));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                    .startsWith("二维码格式不正确"));
            // Dismissing is needed so the next loop pass reads its own dialog from getLatestDialog
            // instead of this one.
            dialog.dismiss();
            // A bad code must leave the scan screen open so the user can try again.
            assertFalse(scan.isFinishing());
        }

        String good = code("Pixel 7 Pro", 8888);
        scan.onActivityResult(0xC0DE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", good));
        // A valid code finishes the screen and passes the raw scanned text back unchanged under
        // SCAN_RESULT.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(good, shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void scanScreenChecksTheCodeItDecodes() {
        // The beep is turned off through the intent extra, so the decode callback needs no audio
        // under the test host.
        CustomCaptureActivity scan = Robolectric.buildActivity(CustomCaptureActivity.class,
                new Intent(app, CustomCaptureActivity.class).putExtra("BEEP_ENABLED", false)).setup().get();
        // The barcode view keeps its callback in a private field; reading it lets the test deliver
        // decode results without a camera.
        BarcodeCallback decoded = ReflectionHelpers.getField(
                ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(), "callback");
        // A plain URL decodes as a QR code but is not a connection code, so the screen must show
        // the format error and stay open.
        decoded.barcodeResult(new BarcodeResult(new Result("http://example.invalid/", null, null, BarcodeFormat.QR_CODE), null));
        // Result handling may be posted to the main looper, so it is run before the check.
        idle();
        assertFalse(scan.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("二维码格式不正确"));

        // Pressing the dialog's positive button closes it before the next scan is fed in.
        dialog.findViewById(android.R.id.button1).performClick();
        String good = code("Pixel 7 Pro", 8888);
        decoded.barcodeResult(new BarcodeResult(new Result(good, null, null, BarcodeFormat.QR_CODE), null));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(good, shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void connectingScreenConnectsToReportedPeerAndOpensWaitingScreen() throws Exception {
        // Text that does not parse as connection info must end in a toast and an immediately
        // finishing screen, with no discovery.
        ActivityController<DeviceConnectingActivity> bad = Robolectric.buildActivity(DeviceConnectingActivity.class,
                new Intent(app, DeviceConnectingActivity.class).putExtra("qr_content", "not a code")).setup();
        assertEquals("连接信息无效", ShadowToast.getTextOfLatestToast());
        assertTrue(bad.get().isFinishing());
        bad.destroy();

        Activity connecting = openConnecting(code("Pixel 7 Pro", 8888)).get();
        // The test expects one listed peer whose name matches the scanned name by its first five
        // characters to be connected.
        reportPeers(peer("Pixel 7a", "02:00:00:00:00:07"));
        assertEquals("02:00:00:00:00:07", P2pHost.connectedAddress);

        // A formed group where this phone is a client, with the group owner on loopback, is what
        // the screen waits for before moving on.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        idle();
        // idle runs only tasks already due; advancing the clock one second also runs work the
        // screen delays, such as opening the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(connecting).getNextStartedActivity();
        assertEquals(WaitingReceiveActivity.class.getName(), next.getComponent().getClassName());
        // The waiting screen receives the device name from the code, the owner's address from the
        // group info and the full code text.
        assertEquals("Pixel 7 Pro", next.getStringExtra("remote_device"));
        assertEquals("127.0.0.1", next.getStringExtra("group_owner_address"));
        assertEquals(8888, QRCodeUtils.parseConnectionInfo(next.getStringExtra("connection_info")).port);
        assertTrue(connecting.isFinishing());
    }

    @Test
    public void fileSelectionSendsTwoFilesToWaitingScreen() throws Exception {
        // Binding must connect here too, since the waiting screen started below starts and uses
        // the service.
        ServiceController<WifiDirectTransferService> service = bindableService();
        ActivityController<WaitingReceiveActivity> waiting = Robolectric.buildActivity(WaitingReceiveActivity.class,
                new Intent(app, WaitingReceiveActivity.class).putExtra("remote_device", "Pixel 7 Pro")
                        .putExtra("connection_info", code("Pixel 7 Pro", 8888))
                        .putExtra("is_group_owner", true).putExtra("group_owner_address", "127.0.0.1"))
                .setup();
        // The system runs the service the waiting screen started
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        // One 300,000-byte random file and one short UTF-8 text; the fixed seed 9 makes the random
        // bytes the same on every run.
        byte[][] contents = {new byte[300_000], "第二个文件".getBytes("UTF-8")};
        new Random(9).nextBytes(contents[0]);
        String[] names = {"photo.jpg", "note.txt"};
        // Registers TestHelpers.Provider under the picked.files authority, so the content URIs
        // below resolve to files in the cache folder.
        Robolectric.setupContentProvider(TestHelpers.Provider.class, "picked.files");
        ClipData picked = null;
        for (int i = 0; i < 2; i++) {
            // Files go into the cache folder because that is where the provider opens the last
            // path segment of each URI.
            Files.write(new File(app.getCacheDir(), names[i]).toPath(), contents[i]);
            ClipData.Item item = new ClipData.Item(Uri.parse("content://picked.files/" + names[i]));
            // ClipData needs its first item at construction; later ones are appended, giving one
            // selection of two URIs.
            if (picked == null) {
                picked = new ClipData("files", new String[]{"*/*"}, item);
            } else {
                picked.addItem(item);
            }
        }

        // Pick two files, then send: not connected yet, so the QR screen opens with the selection
        ActivityController<FileSelectionActivity> controller = Robolectric.buildActivity(FileSelectionActivity.class).setup();
        FileSelectionActivity selection = controller.get();
        selection.findViewById(R.id.btn_select_files).performClick();
        Intent chooser = shadowOf(selection).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(picked);
        // Hands the chooser the two-file ClipData as its result, as a picker returning several
        // items would.
        shadowOf(selection).receiveResult(chooser, Activity.RESULT_OK, result);
        selection.findViewById(R.id.btn_send).performClick();
        Intent qr = shadowOf(selection).getNextStartedActivity();
        assertEquals(QRCodeConnectionActivity.class.getName(), qr.getComponent().getClassName());

        // The QR screen, connected as a client, reopens the selection screen with the receiver's address
        controller.newIntent(new Intent(app, FileSelectionActivity.class)
                .putExtra("connected_device_name", "接收设备").putExtra("connected_device_address", "127.0.0.1")
                .putExtra("connection_mode", "sender").putExtra("is_group_owner", false)
                .putParcelableArrayListExtra("selected_files", qr.getParcelableArrayListExtra("selected_files")));
        // With a connection now known, sending goes to the receiver's address instead of opening
        // the QR screen again.
        selection.findViewById(R.id.btn_send).performClick();

        TextView status = selection.findViewById(R.id.tv_status);
        // Transfer runs on background threads, so waitFor keeps idling the main looper until both
        // status texts report completion.
        waitFor(() -> status.getText().toString().startsWith("发送完成"));
        waitFor(() -> ((TextView) waiting.get().findViewById(R.id.tv_status)).getText().toString().startsWith("已接收 2 个文件"));
        File dir = app.getExternalFilesDir("WifiDirect");
        for (int i = 0; i < 2; i++) {
            // Each received file must match its source byte for byte under the app's external
            // WifiDirect folder.
            assertArrayEquals(contents[i], Files.readAllBytes(new File(dir, names[i]).toPath()));
        }
        waiting.pause().stop().destroy();
        service.destroy();
    }

    @Test
    public void parseConnectionInfoTakesGoodCodesOnly() {
        QRCodeUtils.ConnectionInfo info = QRCodeUtils.parseConnectionInfo(code("小米 13", 8888));
        assertEquals("小米 13", info.deviceName);
        assertEquals("127.0.0.1", info.ipAddress);
        assertEquals(8888, info.port);
        assertEquals("s-1", info.sessionId);
        // Serialising, parsing and serialising again must give the same JSON, so no field is lost
        // in the round trip.
        assertEquals(info.toJson(), QRCodeUtils.parseConnectionInfo(info.toJson()).toJson());

        // Missing ipAddress, missing port, non-numeric port, a URL, cut-off JSON, a JSON array and
        // null must each parse to null rather than throw.
        assertNull(QRCodeUtils.parseConnectionInfo("{\"deviceName\":\"Pixel\",\"port\":8888}"));
        assertNull(QRCodeUtils.parseConnectionInfo("{\"deviceName\":\"Pixel\",\"ipAddress\":\"127.0.0.1\"}"));
        assertNull(QRCodeUtils.parseConnectionInfo("{\"deviceName\":\"Pixel\",\"ipAddress\":\"127.0.0.1\",\"port\":\"x\"}"));
        assertNull(QRCodeUtils.parseConnectionInfo("http://example.invalid/?a=1"));
        assertNull(QRCodeUtils.parseConnectionInfo("{\"deviceName\":"));
        assertNull(QRCodeUtils.parseConnectionInfo("[1,2]"));
        assertNull(QRCodeUtils.parseConnectionInfo(null));
    }

    @Test
    public void connectingScreenMatchesPeerOnFirstFiveCharacters() throws Exception {
        ActivityController<DeviceConnectingActivity> first = openConnecting(code("Pixel 7 Pro", 8888));
        // The first peer shares four leading letters with the scanned name but not five; the
        // second holds the scanned name's first five characters further in, so the match found is
        // on those five characters anywhere in the peer's name, not at its start.
        reportPeers(peer("Pixie", "02:00:00:00:00:01"), peer("My Pixel 8", "02:00:00:00:00:02"));
        assertEquals("02:00:00:00:00:02", P2pHost.connectedAddress);
        first.pause().stop().destroy();

        // Cleared by hand because the address is static and setUp runs only once per test.
        P2pHost.connectedAddress = null;
        // A scanned name shorter than five characters is expected to be matched whole against the
        // peer containing it.
        openConnecting(code("Mi 9", 8888));
        reportPeers(peer("Galaxy", "02:00:00:00:00:03"), peer("Xiaomi Mi 9", "02:00:00:00:00:04"));
        assertEquals("02:00:00:00:00:04", P2pHost.connectedAddress);
    }

    @Test
    public void connectingScreenWaitsForTheScannedDevice() {
        Activity connecting = openConnecting(code("Pixel 7 Pro", 8888)).get();
        reportPeers(peer("Galaxy S21", "02:00:00:00:00:09"));
        // With no matching peer, connect is never called and the status tells the user the target
        // was not found.
        assertNull(P2pHost.connectedAddress);
        assertEquals("未发现目标设备", ((TextView) connecting.findViewById(R.id.tv_status)).getText().toString());

        // A later broadcast that adds the scanned device must still start the connection, so the
        // screen keeps listening after a miss.
        reportPeers(peer("Galaxy S21", "02:00:00:00:00:09"), peer("Pixel 7 Pro", "02:00:00:00:00:07"));
        assertEquals("02:00:00:00:00:07", P2pHost.connectedAddress);
    }

    /**
     * Builds a connection code as JSON with a fixed loopback address, session id and timestamp,
     * varying only the name and port under test.
     */
    private static String code(String deviceName, int port) {
        QRCodeUtils.ConnectionInfo info = new QRCodeUtils.ConnectionInfo();
        info.deviceName = deviceName;
        info.ipAddress = "127.0.0.1";
        info.port = port;
        info.sessionId = "s-1";
        info.timestamp = 1L;
        return info.toJson();
    }

    private ActivityController<DeviceConnectingActivity> openConnecting(String qrContent) {
        ActivityController<DeviceConnectingActivity> activity = Robolectric.buildActivity(DeviceConnectingActivity.class,
                new Intent(app, DeviceConnectingActivity.class).putExtra("qr_content", qrContent)).setup();
        // The idle lets the posted discovery success run, after which the screen shows its
        // searching status.
        idle();
        assertEquals("正在搜索设备...", ((TextView) activity.get().findViewById(R.id.tv_status)).getText().toString());
        return activity;
    }

    private static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    private void reportPeers(WifiP2pDevice... peers) {
        // The WifiP2pDeviceList constructor taking a list is not public API, so it is reached
        // through reflection.
        WifiP2pDeviceList list = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(peers))));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list));
        // Registered receivers run only when the main looper is idled, so the broadcast is handled
        // before this returns.
        idle();
    }

    /** Registers the transfer service so that binding to it connects, as the system would. */
    private ServiceController<WifiDirectTransferService> bindableService() {
        // Created but not started; onBind's binder is registered so a bindService from any screen
        // connects to this very instance.
        ServiceController<WifiDirectTransferService> service =
                Robolectric.buildService(WifiDirectTransferService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WifiDirectTransferService.class), service.get().onBind(null));
        return service;
    }

    private static void idle() {
        // Runs every task already due on the main looper; delayed tasks wait until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
