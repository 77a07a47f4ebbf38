/*
 * Owns the one UDP socket on port 2425. Messages are received on a daemon thread, and sending,
 * opening and closing all run on one single-threaded executor, so they never run at the same time.
 * newInstance returns the shared instance and queues an open on every call, so calling it again
 * reopens a socket closed by disconnectSocket or setBindAddress. Incoming packets are parsed as
 * IpMessageProtocol, packets from this device are dropped, and the rest become Handler messages
 * whose what is the command number.
 */
package com.syritec.kuaichuan.net;

import android.os.Message;
import android.util.Log;

import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.utils.DeviceUtil;
import com.syritec.kuaichuan.utils.IpMessageProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网消息（UDP 2425，飞鸽格式）：监听、发送、上线/下线通知。收到的消息交给
 * KuaiChuanBaseActivity 的全局 Handler：文件（2097184）和联系人（5242912）的 obj 为
 * {发送者IP, 去掉首尾 '\0' 的附加信息, 发送者名称, 包编号}，其余命令的 obj 为发送者 UserInfo。
 * 发送、打开和关闭都在同一个后台线程上依次进行。
 */
public class NetThreadHelper {
    private static final String TAG = "NetThreadHelper";
    public static final int PORT = 2425;
    private static final int BR_ENTRY = 1;
    private static final int BR_EXIT = 2;
    private static final int CONNECT_SUCCESS = 6;
    private static final int CONNECT_AFFIRM_SUCCESS = 8;
    private static final int FILES = 2097184;
    private static final int CONTACTS = 5242912;

    /**
     * Created lazily under the class lock and never replaced, so all callers share one socket and
     * one executor.
     */
    private static NetThreadHelper instance;
    private static String broadcastAddress = "255.255.255.255";
    /**
     * NetTcpFileSendThread reads this too, so the TCP server binds to the same local address as
     * the UDP socket.
     */
    private static String bindAddress = null;

    /**
     * Only ever set to true, when a connect-success or confirm-success command arrives; nothing in
     * this class resets it.
     */
    public boolean isConnect = false;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "udp-send");
        thread.setDaemon(true);
        return thread;
    });
    private DatagramSocket socket;

    private NetThreadHelper() {
    }

    public static synchronized NetThreadHelper newInstance() {
        if (instance == null) {
            instance = new NetThreadHelper();
        }
        // Queued even for an existing instance so that a socket closed earlier is opened again.
        // openSocket returns at once if the socket is still open.
        instance.sender.execute(instance::openSocket);
        return instance;
    }

    /**
     * 上线/下线通知发往的地址（默认广播地址）
     */
    public static void setBroadcastAddress(String address) {
        broadcastAddress = address;
    }

    /**
     * UDP 监听和 TCP 发送服务绑定的本机地址；null 为全部地址（默认）。已打开的端口随即关闭，
     * 下次 newInstance() 时按新地址打开。
     */
    public static synchronized void setBindAddress(String address) {
        bindAddress = address;
        if (instance != null) {
            instance.disconnectSocket();
        }
    }

    static InetAddress getBindAddress() throws IOException {
        return bindAddress == null ? null : InetAddress.getByName(bindAddress);
    }

    private void openSocket() {
        // Runs only on the sender thread, so this check and the assignment below can't overlap
        // with sends or closes.
        if (socket != null && !socket.isClosed()) {
            return;
        }
        try {
            // Created unbound so that address reuse and broadcast can be set before bind.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(getBindAddress(), PORT));
            socket = s;
            Thread receiver = new Thread(() -> receive(s), "udp-receive");
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException e) {
            Log.e(TAG, "UDP端口打开失败: " + e.getMessage());
        }
    }

    public void sendUdpData(final String data, final InetAddress address, final int port) {
        // A null address or null data is ignored silently. A missing or closed socket at send time
        // also drops the packet.
        if (address == null || data == null) {
            return;
        }
        sender.execute(() -> {
            // The socket is read when the task runs, not when it is queued, so a send queued
            // before a reopen uses the new socket.
            DatagramSocket s = socket;
            if (s == null || s.isClosed()) {
                return;
            }
            try {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(bytes, bytes.length, address, port));
            } catch (IOException e) {
                Log.e(TAG, "UDP发送失败: " + e.getMessage());
            }
        });
    }

    /**
     * 广播上线通知
     */
    public void noticeOnline() {
        sendToBroadcast(BR_ENTRY, "");
    }

    /**
     * 广播下线通知
     */
    public void noticeOffline() {
        sendToBroadcast(BR_EXIT, "");
    }

    /**
     * 关闭 UDP 端口，并结束尚未被取走的文件发送
     */
    public void disconnectSocket() {
        // TCP offers are withdrawn at once on the calling thread. The UDP close is queued, so
        // sends already in the queue go out first. Closing makes receive throw, which ends the
        // receive thread.
        NetTcpFileSendThread.withdrawAll();
        sender.execute(() -> {
            if (socket != null) {
                socket.close();
            }
        });
    }

    private void sendToBroadcast(int command, String additional) {
        try {
            sendUdpData(newMessage(command, additional).getProtocolString(),
                    InetAddress.getByName(broadcastAddress), PORT);
        } catch (IOException e) {
            Log.e(TAG, "广播地址有误: " + broadcastAddress);
        }
    }

    private static IpMessageProtocol newMessage(int command, String additional) {
        IpMessageProtocol ipmsg = new IpMessageProtocol();
        ipmsg.setVersion("1");
        ipmsg.setSenderName(DeviceUtil.getSystemModel());
        ipmsg.setSenderHost("android");
        ipmsg.setCommandNo(command);
        ipmsg.setAdditionalSection(additional);
        return ipmsg;
    }

    private void receive(DatagramSocket s) {
        // 65507 is the largest UDP payload over IPv4, so no datagram is cut short.
        byte[] buffer = new byte[65507];
        while (!s.isClosed()) {
            // The buffer is reused, so the data is copied into a String before the next receive
            // overwrites it.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                break;
            }
            InetAddress from = packet.getAddress();
            if (isOwnAddress(s, from)) {
                continue;
            }
            String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            IpMessageProtocol ipmsg;
            try {
                ipmsg = new IpMessageProtocol(data);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "无法解析的消息: " + data);
                continue;
            }
            dispatch(ipmsg, from);
        }
    }

    private static boolean isOwnAddress(DatagramSocket s, InetAddress from) {
        // When bound to a single address, only packets from that address count as our own. When
        // bound to all addresses, packets from any address of a local interface count, which also
        // filters out the device's own broadcasts.
        if (!s.getLocalAddress().isAnyLocalAddress()) {
            return s.getLocalAddress().equals(from);
        }
        try {
            return NetworkInterface.getByInetAddress(from) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private void dispatch(IpMessageProtocol ipmsg, InetAddress from) {
        String ip = from.getHostAddress();
        int command = ipmsg.getCommandNo();
        Message msg = new Message();
        msg.what = command;
        // File and contact messages carry the sender's packet number, which a receiver needs when
        // it requests the files. Other commands only describe the peer.
        if (command == FILES || command == CONTACTS) {
            msg.obj = new String[]{ip, trimNul(ipmsg.getAdditionalSection()), ipmsg.getSenderName(),
                    ipmsg.getPacketNo()};
        } else {
            msg.obj = new UserInfo(ip, ipmsg.getSenderName(), ipmsg.getSenderHost());
            if (command == CONNECT_SUCCESS || command == CONNECT_AFFIRM_SUCCESS) {
                isConnect = true;
            }
        }
        KuaiChuanBaseActivity.sendMessage(msg);
    }

    private static String trimNul(String section) {
        int start = 0;
        int end = section.length();
        // Example: "\0\0abc\0" becomes "abc", and a section made only of NULs becomes empty.
        while (start < end && section.charAt(start) == '\0') {
            start++;
        }
        while (end > start && section.charAt(end - 1) == '\0') {
            end--;
        }
        return section.substring(start, end);
    }
}
