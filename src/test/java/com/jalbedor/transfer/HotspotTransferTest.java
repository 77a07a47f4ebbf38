package com.jalbedor.transfer;

import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbedor.R;
import com.syritec.kuaichuan.TestHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HotspotTransferTest {

    private static final Uri PICKED = Uri.parse("content://picked.files/photo.jpg");
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        content = new byte[200_000];
        // Seed 7 makes the content identical on every run, so a failed byte comparison is
        // reproducible.
        new Random(7).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), content);
        Robolectric.setupContentProvider(TestHelpers.Provider.class, "picked.files");
        HotspotTransferActivity.setHotspotAddresses("127.0.0.1", "127.0.0.1");
        // Granted up front, so checks for these permissions pass in every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void menuOpensItsThreeScreens() {
        // Each click records one started intent, and getNextStartedActivity takes them in order,
        // so each assertion checks the card just clicked.
        Activity menu = Robolectric.setupActivity(HotspotTransferMenuActivity.class);
        ShadowActivity shadow = shadowOf(menu);
        menu.findViewById(R.id.card_receiver).performClick();
        assertEquals(ReceiverActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.card_sender).performClick();
        assertEquals(SenderActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.card_traditional).performClick();
        assertEquals(HotspotTransferActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transferTestMenuOpensItsThreeScreens() {
        Activity menu = Robolectric.setupActivity(TransferTestActivity.class);
        ShadowActivity shadow = shadowOf(menu);
        menu.findViewById(R.id.btn_wifi_direct).performClick();
        assertEquals(WifiDirectTransferActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_bluetooth).performClick();
        assertEquals(BluetoothTransferActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_hotspot).performClick();
        assertEquals(HotspotTransferActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void senderSendsPickedFileToReceiver() throws Exception {
        ReceiverActivity receiver = Robolectric.setupActivity(ReceiverActivity.class);
        receiver.findViewById(R.id.btn_start_receiving).performClick();
        // The test waits for the start button to be disabled before creating the sender, and later
        // for it to be re-enabled as the sign that the transfer ended.
        waitFor(() -> !receiver.findViewById(R.id.btn_start_receiving).isEnabled());

        SenderActivity sender = Robolectric.setupActivity(SenderActivity.class);
        ((EditText) sender.findViewById(R.id.et_server_ip)).setText("127.0.0.1");
        sender.findViewById(R.id.btn_auto_connect).performClick();
        // Waiting for a pending started-for-result intent is what lets pick() find the chooser
        // afterwards.
        waitFor(() -> shadowOf(sender).peekNextStartedActivityForResult() != null);
        pick(sender);
        sender.findViewById(R.id.btn_send_file).performClick();

        // Received files are looked for in the app's external Downloads folder under a
        // received_file_ prefix. Exactly one must exist, and it must match content byte for byte.
        File dir = receiver.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        waitFor(() -> receiver.findViewById(R.id.btn_start_receiving).isEnabled());
        File[] received = dir.listFiles((d, name) -> name.startsWith("received_file_"));
        assertEquals(1, received.length);
        assertArrayEquals(content, Files.readAllBytes(received[0].toPath()));
    }

    @Test
    public void traditionalScreenSendsInManualIpMode() throws Exception {
        // Marks the active network as Wi-Fi before either screen starts.
        onWifi();
        HotspotTransferActivity receiver = Robolectric.setupActivity(HotspotTransferActivity.class);
        receiver.findViewById(R.id.btn_receive).performClick();

        HotspotTransferActivity sender = Robolectric.setupActivity(HotspotTransferActivity.class);
        sender.findViewById(R.id.btn_toggle_ip_mode).performClick();
        ((EditText) sender.findViewById(R.id.et_server_ip)).setText("127.0.0.1");
        sender.findViewById(R.id.btn_select_file).performClick();
        pick(sender);
        sender.findViewById(R.id.btn_send).performClick();

        TextView status = receiver.findViewById(R.id.tv_status);
        // Completion is detected from the receiver's status text containing 接收完成.
        waitFor(() -> status.getText().toString().contains("接收完成"));
        File[] received = receiver.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertArrayEquals(content, Files.readAllBytes(received[0].toPath()));
    }

    @Test
    public void receiverReportsCutOffTransferAsFailure() throws Exception {
        ReceiverActivity receiver = Robolectric.setupActivity(ReceiverActivity.class);
        receiver.findViewById(R.id.btn_start_receiving).performClick();
        // The header announces 1000 bytes but only 10 follow before the socket closes, so the
        // receiver must report 接收失败.
        assertTrue(sendRaw(receiver, 1000, new byte[10]).contains("接收失败"));
    }

    @Test
    public void quickReceiveStartsTheServer() throws Exception {
        HotspotTransferActivity receiver = Robolectric.setupActivity(HotspotTransferActivity.class);
        receiver.findViewById(R.id.btn_quick_receive).performClick();
        // A zero-length header with no data counts as a complete transfer, so the status must be
        // exactly 接收完成！.
        assertEquals("接收完成！", sendRaw(receiver, 0, new byte[0]));
    }

    @Test
    public void traditionalScreenKeepsEachReceivedFile() throws Exception {
        HotspotTransferActivity receiver = Robolectric.setupActivity(HotspotTransferActivity.class);
        // Each round restarts receiving and sends one byte, valued 0 then 1. Two files afterwards
        // means the second did not overwrite the first.
        for (int i = 0; i < 2; i++) {
            receiver.findViewById(R.id.btn_receive).performClick();
            sendRaw(receiver, 1, new byte[]{(byte) i});
        }
        assertEquals(2, receiver.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
    }

    @Test
    public void diagnosisListsListeningReceiverAsReachable() throws Exception {
        onWifi();
        // a receiver on the port the diagnosis probes
        try (ServerSocket receiver = new ServerSocket(8889, 1, InetAddress.getLoopbackAddress())) {
            Robolectric.setupActivity(HotspotTransferActivity.class).findViewById(R.id.btn_diagnose).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("127.0.0.1: ✅ 可达"));
    }

    /**
     * Gives the active network Wi-Fi transport in the shadow ConnectivityManager.
     */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** Sends a size header and the data to the screen's listening port; returns the screen's final status. */
    private static String sendRaw(Activity receiver, long size, byte[] data) throws Exception {
        TextView info = receiver.findViewById(R.id.tv_server_info);
        TextView status = receiver.findViewById(R.id.tv_status);
        // Once the server info text mentions 监听, the port is parsed from the digits after its last
        // ':', e.g. a text ending ":8888" yields 8888.
        waitFor(() -> info.getText().toString().contains("监听"));
        String text = info.getText().toString();
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(text.substring(text.lastIndexOf(':') + 1)))) {
            // writeLong sends the size as 8 big-endian bytes, then the raw data follows on the
            // same stream. Closing the socket ends the data.
            new DataOutputStream(socket.getOutputStream()).writeLong(size);
            socket.getOutputStream().write(data);
        }
        // Waits for a status mentioning either 完成 or 失败, so both success and failure return.
        waitFor(() -> status.getText().toString().matches(".*(完成|失败).*"));
        return status.getText().toString();
    }

    private static void pick(Activity activity) {
        // The chooser must be an ACTION_CHOOSER intent. Answering it with RESULT_OK and PICKED as
        // data acts as the user picking the file.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
    }
}
