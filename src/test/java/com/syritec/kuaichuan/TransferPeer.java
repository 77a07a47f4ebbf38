package com.syritec.kuaichuan;

import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.blankj.utilcode.util.SPStaticUtils;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.db.DBManager;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.syritec.kuaichuan.utils.IpMessageProtocol;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The other phone in the transfer tests: speaks the UDP messages from IP:2425 to the app on APP:2425,
 * serves files over TCP and fetches announced ones. Both are loopback addresses of this run
 * (127.r.r.1 and .2), so runs on one machine at the same time do not reach each other's port 2425.
 */
class TransferPeer implements AutoCloseable {
    private static final String NET = "127." + (1 + new Random().nextInt(254)) + "." + new Random().nextInt(256) + ".";
    static final String APP = NET + "1";
    static final String IP = NET + "2";
    static final String NAME = "对方手机";
    /** Commands of the app's messages that expect passed over while waiting for another. */
    final List<Integer> passed = new ArrayList<>();
    private final DatagramSocket udp;
    private ServerSocket tcp;

    /** Resets the app's shared state and points its network at loopback. */
    static TransferPeer open() throws Exception {
        OkHttpUtils.setBaseUrl(StandInServer.start());
        NetThreadHelper.setBindAddress(APP);
        NetThreadHelper.setBroadcastAddress(IP);
        for (String name : new String[]{"queue", "shareMessages", "fileDialog"}) {
            Field f = KuaiChuanBaseActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof List) {
                ((List<?>) f.get(null)).clear();
            } else {
                f.set(null, null);
            }
        }
        Field db = DBManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DBManager) db.get(null)).close();
        }
        db.set(null, null);
        // share pages of earlier tests stay subscribed; a peer's exit must not close them now
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        SPStaticUtils.clear();
        MainActivity.clearPendingFiles();
        TestHelpers.enableClicks();
        return new TransferPeer();
    }

    private TransferPeer() throws Exception {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(IP, 2425));
        udp.setSoTimeout(20);
    }

    void send(int command, String section) throws Exception {
        IpMessageProtocol msg = new IpMessageProtocol();
        msg.setVersion("1");
        msg.setSenderName(NAME);
        msg.setSenderHost("android");
        msg.setCommandNo(command);
        msg.setAdditionalSection(section);
        byte[] data = msg.getProtocolString().getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(APP, 2425)));
    }

    /** Waits, running the app's main looper, for the app's message with this command. */
    IpMessageProtocol expect(int command) throws Exception {
        byte[] buffer = new byte[65507];
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            IpMessageProtocol msg = new IpMessageProtocol(
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (!packet.getAddress().getHostAddress().equals(APP)) {
                continue;
            }
            if (msg.getCommandNo() == command) {
                return msg;
            }
            passed.add(msg.getCommandNo());
        }
        throw new AssertionError("no message " + command);
    }

    /** Serves the named contents to the app's receiving thread ("packetNo:0:name:size:mtime:1:"). */
    void serve(Map<String, byte[]> files) throws Exception {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(IP, 2425));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket s = tcp.accept()) {
                    String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    s.getOutputStream().write(files.get(request.split(":")[2]));
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Fetches one announced entry from the app's sending side. */
    static byte[] fetch(String packetNo, String entry, long size) throws Exception {
        try (Socket s = new Socket(APP, 2425)) {
            s.getOutputStream().write((packetNo + ":" + entry + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[(int) size];
            new DataInputStream(s.getInputStream()).readFully(data);
            return data;
        }
    }

    /** The share page as the app opens it for this peer; type 1 = this phone accepted, connected by 8. */
    FileShareActivity openShare(int type, String pendingFilePaths) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        Intent intent = new Intent(app, FileShareActivity.class).putExtra("type", type)
                .putExtra("info", new UserInfo(IP, NAME, "android")).putExtra("pendingFilePaths", pendingFilePaths);
        FileShareActivity share = Robolectric.buildActivity(FileShareActivity.class, intent).setup().get();
        if (type == 1) {
            send(8, "确认连接成功");
            waitFor(() -> share.findViewById(R.id.ll_connect).getVisibility() == View.VISIBLE);
        }
        return share;
    }

    /** An announcement entry as the share page writes it. */
    static String entry(String name, long size) {
        return "0:" + name + ":" + Long.toHexString(size) + ":" + Long.toHexString(1700000000000L) + ":1:\u0007";
    }

    static <T extends Activity> T next(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        layout(activity.getWindow().getDecorView());
        return activity;
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Override
    public void close() throws Exception {
        udp.close();
        if (tcp != null) {
            tcp.close();
        }
    }
}
