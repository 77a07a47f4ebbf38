/*
 * Serves files to receivers that pull them over TCP; there can be several offering instances at
 * once. Each instance registers in the static offers list and blocks in run until all its files
 * are sent or it is withdrawn. One static server socket and its accept thread are shared by all
 * instances, and the first instance starts them. Each connection gets its own worker thread, which
 * reads one request line, searches the offers for a matching file, streams it, and then tells the
 * owning instance so that instance can wake up.
 */
package com.syritec.kuaichuan.net;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 发送端：把公告过的文件经 TCP（端口 2425）交给来取的接收端。所有发送线程共用一个监听端口；
 * 接收端每个文件连一次，发来一行 "包编号:文件条目"（条目即公告中的 "0:名称:十六进制大小:十六进制修改时间:1:"），
 * 按大小和修改时间（同名优先）找到文件后原样写出其内容。
 * 进度发 252，obj 为 {绝对路径, 百分比}；本线程的文件都发完后发 255。断开连接时（{@link #withdrawAll()}）
 * 未取走的文件不再提供，线程结束；没有要提供的文件时关闭监听端口。
 */
public class NetTcpFileSendThread implements Runnable {
    private static final String TAG = "NetTcpFileSendThread";
    /**
     * Its own monitor is also the lock for serverSocket, so starting and closing the server can't
     * overlap with registering or removing an offer.
     */
    private static final List<NetTcpFileSendThread> offers = new ArrayList<>();
    private static ServerSocket serverSocket;

    private final List<File> files = new ArrayList<>();
    /**
     * Holds the files not yet fully sent, and run waits until this set is empty. A file that is
     * requested twice is still counted only once.
     */
    private final Set<File> remaining = new LinkedHashSet<>();
    private boolean withdrawn;

    public NetTcpFileSendThread(String[] filePaths) {
        for (String path : filePaths) {
            File file = new File(path);
            // Empty paths and anything that isn't an existing regular file are dropped, so files
            // can hold fewer entries than filePaths.
            if (!path.isEmpty() && file.isFile()) {
                files.add(file);
            }
        }
        remaining.addAll(files);
    }

    @Override
    public void run() {
        if (files.isEmpty()) {
            return;
        }
        // The server is started and this instance is added under one lock, so withdrawAll or a
        // finishing instance can't close the socket between the two steps.
        synchronized (offers) {
            if (!startServer()) {
                return;
            }
            offers.add(this);
        }
        boolean done;
        synchronized (this) {
            // Looping protects against spurious wakeups; sent and withdraw both call notifyAll. An
            // interrupt is treated the same as a withdrawal.
            while (!remaining.isEmpty() && !withdrawn) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    withdrawn = true;
                }
            }
            // Decided while the lock is still held, so a file finishing just after the wait ends
            // can't change the result reported below.
            done = remaining.isEmpty();
        }
        synchronized (offers) {
            offers.remove(this);
            // The last instance to leave closes the shared port, and the next offer reopens it in
            // startServer.
            if (offers.isEmpty()) {
                closeServer();
            }
        }
        if (done) {
            // Posted only when every file went out; a withdrawn or interrupted thread ends without
            // a message.
            KuaiChuanBaseActivity.sendEmptyMessage(255);
        }
    }

    /**
     * 断开连接：结束所有发送线程，关闭监听端口（正在写出的文件照常写完）
     */
    static void withdrawAll() {
        synchronized (offers) {
            for (NetTcpFileSendThread offer : offers) {
                offer.withdraw();
            }
            offers.clear();
            closeServer();
        }
    }

    private synchronized void withdraw() {
        withdrawn = true;
        notifyAll();
    }

    private static void closeServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    private static boolean startServer() {
        // The caller holds the offers lock, which makes this check and the bind below one atomic
        // step with respect to other instances.
        if (serverSocket != null && !serverSocket.isClosed()) {
            return true;
        }
        try {
            ServerSocket server = new ServerSocket();
            // SO_REUSEADDR lets the port be bound again right after an earlier server on it was
            // closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(NetThreadHelper.getBindAddress(), NetThreadHelper.PORT));
            serverSocket = server;
            Thread acceptor = new Thread(() -> accept(server), "tcp-send-accept");
            acceptor.setDaemon(true);
            acceptor.start();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "TCP端口打开失败: " + e.getMessage());
            return false;
        }
    }

    private static void accept(ServerSocket server) {
        // Closing the server socket makes accept throw, which ends this loop and the daemon
        // thread.
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "tcp-send");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String request = reader.readLine();
            // Lines without a colon are ignored. The packet number before the first colon plays no
            // part in the lookup.
            if (request == null || request.indexOf(':') < 0) {
                return;
            }
            String entry = request.substring(request.indexOf(':') + 1);
            NetTcpFileSendThread offer = null;
            File file = null;
            synchronized (offers) {
                // The search starts from the most recently added offer, so when two offers hold
                // matching files the newer one is used.
                for (int i = offers.size() - 1; i >= 0 && file == null; i--) {
                    offer = offers.get(i);
                    file = offer.find(entry);
                }
            }
            if (file == null) {
                Log.w(TAG, "没有找到请求的文件: " + entry);
                return;
            }
            send(file, socket.getOutputStream());
            // A file is marked as sent only after all of it was written. A failed write leaves it
            // in remaining, so the receiver can ask for it again.
            offer.sent(file);
        } catch (IOException e) {
            Log.e(TAG, "文件发送失败: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 条目里名称可能含 ':'，大小和修改时间从末尾数：0:名称:大小:修改时间:1
     */
    private File find(String entry) {
        String[] parts = entry.split(":");
        if (parts.length < 5) {
            return null;
        }
        // Fields are counted from the end. Example: in "0:a:b.txt:1f4:18c:1" the size is "1f4",
        // the time is "18c", and the name is joined back together as "a:b.txt".
        String hexSize = parts[parts.length - 3];
        String hexTime = parts[parts.length - 2];
        String name = TextUtils.join(":", Arrays.copyOfRange(parts, 1, parts.length - 3));
        File match = null;
        for (File file : files) {
            // Size and modification time must both match. An exact name match returns at once;
            // otherwise the first file with equal size and time is kept as a fallback.
            if (Long.toHexString(file.length()).equals(hexSize)
                    && Long.toHexString(file.lastModified()).equals(hexTime)) {
                if (file.getName().equals(name)) {
                    return file;
                }
                if (match == null) {
                    match = file;
                }
            }
        }
        return match;
    }

    private synchronized void sent(File file) {
        remaining.remove(file);
        notifyAll();
    }

    private static void send(File file, OutputStream out) throws IOException {
        String path = file.getAbsolutePath();
        long length = file.length();
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[64 * 1024];
        InputStream in = new FileInputStream(file);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // An empty file never enters the loop, so it gets only the final 100 below; the
                // zero-length check keeps this division from failing.
                int percent = length == 0 ? 100 : (int) (done * 100 / length);
                // Posting only when the whole percent changes limits progress to about one message
                // per percent.
                if (percent != lastPercent && percent < 100) {
                    postProgress(path, percent);
                    lastPercent = percent;
                }
            }
            out.flush();
        } finally {
            in.close();
        }
        postProgress(path, 100);
    }

    private static void postProgress(String path, int percent) {
        Message msg = new Message();
        msg.what = 252;
        msg.obj = new String[]{path, String.valueOf(percent)};
        KuaiChuanBaseActivity.sendMessage(msg);
    }
}
