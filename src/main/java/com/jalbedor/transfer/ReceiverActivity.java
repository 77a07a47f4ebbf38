/*
 * Receives one file over a local network. A background thread binds a TCP server socket, shows the
 * IP address and port for the sender, accepts the first connection that actually sends data, and
 * writes the payload to a file. The wire format is an 8-byte big-endian length followed by that
 * many data bytes. The UI thread and the worker share isReceiving, currentServerSocket, startTime
 * and totalBytes. Each successful run handles exactly one file and then closes the server.
 */
package com.jalbedor.transfer;

import android.Manifest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jalbedor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiverActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; only results carrying this code are
     * examined.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1001;
    /**
     * Name and password shown to the user as text for creating the hotspot by hand; the code never
     * configures a hotspot with them.
     */
    private static final String DEFAULT_SSID = "11111111";
    private static final String DEFAULT_PASSWORD = "12345678";

    // 网络配置
    private int currentServerPort = -1;
    private static final int BUFFER_SIZE = 8192;
    // 优先使用的端口列表
    private static final int[] PREFERRED_PORTS = {8889, 8890, 8891, 8888, 8080, 9999, 7777, 6666, 5555};

    // UI组件
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvHotspotInfo;
    private TextView tvServerInfo;
    private TextView tvSpeed;
    private TextView tvSteps;
    private Button btnStartReceiving;
    private Button btnStopReceiving;
    private ProgressBar progressBar;

    // 运行时状态
    private boolean isReceiving = false;
    /**
     * Server socket of the current session, null when not listening. It is set and cleared by the
     * worker thread and by stopReceiving, which may run on the UI thread.
     */
    private ServerSocket currentServerSocket;
    /**
     * Start of the data phase in milliseconds; updateProgress and the final speed figure both
     * measure elapsed time from here.
     */
    private long startTime;
    /**
     * Payload bytes written so far, capped at the declared size, so extra bytes the socket
     * delivers are not counted.
     */
    private long totalBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver);

        initViews();
        checkPermissions();
        showInitialInstructions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the server socket here unblocks a worker still waiting in accept, so the thread
        // ends with an exception instead of keeping the port bound.
        stopReceiving();
    }

    // 初始化UI
    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvStatus = findViewById(R.id.tv_status);
        tvHotspotInfo = findViewById(R.id.tv_hotspot_info);
        tvServerInfo = findViewById(R.id.tv_server_info);
        tvSpeed = findViewById(R.id.tv_speed);
        tvSteps = findViewById(R.id.tv_steps);
        btnStartReceiving = findViewById(R.id.btn_start_receiving);
        btnStopReceiving = findViewById(R.id.btn_stop_receiving);
        progressBar = findViewById(R.id.progress_bar);

        // 设置按钮点击事件
        btnStartReceiving.setOnClickListener(v -> startReceivingProcess());
        btnStopReceiving.setOnClickListener(v -> stopReceiving());
        btnStopReceiving.setEnabled(false);

        // 初始化服务端信息为未启动状态
        updateServerInfo("", 0, "disconnected");
    }

    // 检查并请求权限
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 检查是否需要请求权限
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    // 显示初始操作说明
    private void showInitialInstructions() {
        tvSteps.setText(
            "📋 接收方操作步骤：\n\n" +
            "1️⃣ 点击「开始接收」按钮\n" +
            "2️⃣ 手动开启热点（设置 → 热点）\n" +
            "   • 热点名称：" + DEFAULT_SSID + "\n" +
            "   • 热点密码：" + DEFAULT_PASSWORD + "\n" +
            "3️⃣ 告知发送方连接信息\n" +
            "4️⃣ 等待发送方连接和传输"
        );

        tvHotspotInfo.setText(
            "📱 热点配置信息：\n" +
            "热点名称：" + DEFAULT_SSID + "\n" +
            "热点密码：" + DEFAULT_PASSWORD + "\n" +
            "请手动在系统设置中开启热点"
        );
    }

    // 开始接收流程
    private void startReceivingProcess() {
        // The flag is set on the UI thread before the worker starts, so a second tap always sees
        // it and cannot start a second server.
        if (isReceiving) {
            Toast.makeText(this, "接收服务已在运行中", Toast.LENGTH_SHORT).show();
            return;
        }

        updateStatus("🚀 准备启动接收服务...");
        tvSteps.setText(
            "📋 当前步骤：\n\n" +
            "✅ 1️⃣ 已点击开始接收\n" +
            "⏳ 2️⃣ 正在启动接收服务...\n" +
            "⏳ 3️⃣ 等待热点开启\n" +
            "⏳ 4️⃣ 等待发送方连接"
        );

        isReceiving = true;
        new Thread(this::startReceiving).start();
    }

    // 启动接收（在后台线程）
    private void startReceiving() {
        Socket socket = null;
        FileOutputStream fileOutputStream = null;
        try {
            isReceiving = true;

            // 查找可用端口
            currentServerPort = findOptimalPort();

            try {
                currentServerSocket = new ServerSocket(currentServerPort);
                updateStatus("🟢 接收服务已启动");

                String localIP = getLocalIpAddress();
                if (localIP == null) localIP = "本机";
                updateServerInfo(localIP, currentServerPort, "listening");

                final String finalIP = localIP;
                final int finalPort = currentServerPort;
                // Button states and step text must change on the UI thread; the IP and port are
                // copied into effectively final locals so the lambda can capture them.
                runOnUiThread(() -> {
                    btnStartReceiving.setEnabled(false);
                    btnStopReceiving.setEnabled(true);
                    tvSteps.setText(
                        "📋 当前步骤：\n\n" +
                        "✅ 1️⃣ 已点击开始接收\n" +
                        "✅ 2️⃣ 接收服务已启动\n" +
                        "⏳ 3️⃣ 请手动开启热点\n" +
                        "⏳ 4️⃣ 等待发送方连接\n\n" +
                        "📡 服务端信息：\n" +
                        "IP地址：" + finalIP + "\n" +
                        "端口：" + finalPort + "\n\n" +
                        "请告知发送方上述连接信息"
                    );
                    Toast.makeText(this, "✅ 接收服务已启动: " + finalIP + ":" + finalPort, Toast.LENGTH_LONG).show();
                });

            } catch (BindException e) {
                // 如果端口绑定失败，尝试让系统分配端口
                try {
                    // Port 0 asks the system for any free port; the real number is read back
                    // afterwards so it can be shown to the sender.
                    currentServerSocket = new ServerSocket(0); // 自动分配可用端口
                    currentServerPort = currentServerSocket.getLocalPort();
                    updateStatus("🟢 接收服务已启动（系统分配端口）");

                    final String finalIP;
                    String localIP = getLocalIpAddress();
                    if (localIP == null) localIP = "本机";
                    finalIP = localIP;
                    final int assignedPort = currentServerPort;
                    updateServerInfo(localIP, assignedPort, "listening");

                    runOnUiThread(() -> {
                        btnStartReceiving.setEnabled(false);
                        btnStopReceiving.setEnabled(true);
                        Toast.makeText(this, "✅ 接收服务已启动: " + finalIP + ":" + assignedPort, Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e1) {
                    // Wrapping the error in IOException routes this failure into the shared error
                    // handling below.
                    throw new IOException("无法启动接收服务，所有端口都不可用", e1);
                }
            }

            updateStatus("⏳ 等待发送方连接...");

            // 等待发送方连接；发送方发现服务端时的探测连接连上即关闭、不带数据，跳过它们
            socket = currentServerSocket.accept();
            int firstByte;
            // A read of -1 means the peer closed without sending anything, which is what the
            // sender's discovery probes look like; such sockets are dropped and the next
            // connection is accepted. A probe that sends any byte would be taken as the real
            // sender.
            while ((firstByte = socket.getInputStream().read()) == -1) {
                socket.close();
                socket = currentServerSocket.accept();
            }
            String clientIP = socket.getInetAddress().getHostAddress();
            updateStatus("🔗 发送方已连接: " + clientIP + "\n开始接收文件...");
            runOnUiThread(() -> tvSteps.setText(
                "📋 当前步骤：\n\n" +
                "✅ 1️⃣ 已点击开始接收\n" +
                "✅ 2️⃣ 接收服务已启动\n" +
                "✅ 3️⃣ 热点已开启\n" +
                "✅ 4️⃣ 发送方已连接\n" +
                "⏳ 5️⃣ 正在接收文件...\n\n" +
                "📡 连接信息：\n" +
                "发送方IP：" + clientIP
            ));

            // 接收文件逻辑
            startTime = System.currentTimeMillis();
            totalBytes = 0;

            InputStream inputStream = socket.getInputStream();

            // 读取文件大小（8字节，高位在前）
            long fileSize = firstByte;
            // The first length byte was already consumed by the probe check, so only seven more
            // are read. Example: the bytes 00 00 00 00 00 00 27 10 give (0x27 << 8) | 0x10 =
            // 10000.
            for (int i = 1; i < 8; i++) {
                fileSize = (fileSize << 8) | (inputStream.read() & 0xFF);
            }

            // The file goes into the app's external Downloads folder under a timestamped name; the
            // sender's file name is never transmitted.
            File receiveFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "received_file_" + System.currentTimeMillis() + ".dat");
            fileOutputStream = new FileOutputStream(receiveFile);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // The loop stops once the declared size is reached or the stream ends. Example: for a
            // size of 10000, after one 8192-byte read 1808 bytes remain, and a second full read
            // writes only 1808 of its bytes.
            while (totalBytes < fileSize && (bytesRead = inputStream.read(buffer)) != -1) {
                int bytesToWrite = (int) Math.min(bytesRead, fileSize - totalBytes);
                fileOutputStream.write(buffer, 0, bytesToWrite);

                totalBytes += bytesToWrite;
                updateProgress(totalBytes, fileSize);
            }
            // A stream that ends before the declared size is treated as a failure and sent to the
            // error branch below.
            if (totalBytes < fileSize) {
                throw new IOException("连接已断开，文件未接收完整");
            }

            fileOutputStream.close();
            inputStream.close();
            socket.close();
            // The server is closed after one file, so the next transfer needs start to be pressed
            // again.
            if (currentServerSocket != null) currentServerSocket.close();
            currentServerSocket = null;

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            // Average speed in MiB per second. Example: 10485760 bytes in 2000 ms gives 10 / 2 =
            // 5.00.
            double speedMB = (totalBytes / 1024.0 / 1024.0) / (timeTaken / 1000.0);

            runOnUiThread(() -> {
                updateStatus("✅ 文件接收完成！");
                updateSpeed(String.format("传输速度: %.2f MB/s", speedMB));
                clearServerInfo();
                btnStartReceiving.setEnabled(true);
                btnStopReceiving.setEnabled(false);
                tvSteps.setText(
                    "📋 传输完成：\n\n" +
                    "✅ 文件接收成功\n" +
                    "📁 保存位置：" + receiveFile.getAbsolutePath() + "\n" +
                    "📊 传输速度：" + String.format("%.2f MB/s", speedMB) + "\n" +
                    "📦 文件大小：" + formatFileSize(totalBytes) + "\n\n" +
                    "🎉 传输完成，可以开始下一次传输"
                );
                Toast.makeText(this, "🎉 接收完成！速度: " + String.format("%.2f MB/s", speedMB), Toast.LENGTH_LONG).show();
            });

        } catch (IOException e) {
            e.printStackTrace();
            // Only the file and the client socket are closed here; stopReceiving then closes the
            // server socket and resets the UI.
            try {
                if (fileOutputStream != null) fileOutputStream.close();
                if (socket != null) socket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            // stopReceiving posts its "stopped" update before the failure runnable below is
            // posted, so the failure message is the one left on screen.
            stopReceiving();
            runOnUiThread(() -> {
                updateStatus("❌ 接收失败: " + e.getMessage());
                Toast.makeText(this, "接收失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                btnStartReceiving.setEnabled(true);
                btnStopReceiving.setEnabled(false);
            });
        } finally {
            // Runs on every exit path, so a new session can be started after either success or
            // failure.
            isReceiving = false;
        }
    }

    // 停止接收
    private void stopReceiving() {
        // Can be called repeatedly: once the socket is null, later calls skip the close and only
        // reset the flag and the UI.
        if (currentServerSocket != null) {
            try {
                currentServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentServerSocket = null;
        }

        isReceiving = false;
        clearServerInfo();

        runOnUiThread(() -> {
            updateStatus("⏹️ 接收服务已停止");
            btnStartReceiving.setEnabled(true);
            btnStopReceiving.setEnabled(false);
            showInitialInstructions();
        });
    }

    // 查找最优可用端口
    private int findOptimalPort() {
        // 先尝试预定义的首选端口
        for (int port : PREFERRED_PORTS) {
            if (isPortAvailable(port)) {
                return port;
            }
        }

        // 如果预定义端口都不可用，尝试常用端口范围
        for (int port = 8000; port <= 9000; port++) {
            // Scans 8000 through 9000 in order, which can mean up to 1001 bind attempts before the
            // fallback.
            if (isPortAvailable(port)) {
                return port;
            }
        }

        // 最后尝试让系统自动分配端口
        try {
            // Port 0 yields a free ephemeral port, but it is released at once and rebound later,
            // so it can be taken in between.
            ServerSocket testSocket = new ServerSocket(0);
            int autoPort = testSocket.getLocalPort();
            testSocket.close();
            return autoPort;
        } catch (Exception e) {
            e.printStackTrace();
            // 如果所有方法都失败，返回第一个首选端口
            return PREFERRED_PORTS[0];
        }
    }

    // 检查端口是否可用
    private boolean isPortAvailable(int port) {
        try {
            // Availability is tested by actually binding and then closing; any exception, not only
            // BindException, counts as unavailable.
            ServerSocket testSocket = new ServerSocket(port);
            testSocket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 获取本机IP地址
    private String getLocalIpAddress() {
        try {
            // 方法1：通过WifiManager
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // WifiInfo packs the IPv4 address with its first octet in the lowest byte, so
                    // the bytes are printed from low to high. Example: 0x0100000A prints as
                    // 10.0.0.1.
                    int ipAddress = wifiInfo.getIpAddress();
                    // Zero means the Wi-Fi connection reports no address, so the interface scan
                    // below is tried instead.
                    if (ipAddress != 0) {
                        return String.format("%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff));
                    }
                }
            }

            // 方法2：遍历网络接口
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Returns the first non-loopback IPv4 address in enumeration order, which may
                // belong to any interface.
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // UI更新方法
    private void updateStatus(String status) {
        // Each UI helper posts through runOnUiThread, so the worker thread may call it; when
        // called from the UI thread, the action runs immediately.
        runOnUiThread(() -> tvStatus.setText(status));
    }

    private void updateSpeed(String speed) {
        runOnUiThread(() -> tvSpeed.setText(speed));
    }

    private void updateServerInfo(String ip, int port, String status) {
        runOnUiThread(() -> {
            String info;
            // Any status other than listening, including disconnected, falls through to the
            // not-started look.
            switch (status) {
                case "listening":
                    info = "🟢 服务端监听: " + ip + ":" + port;
                    tvServerInfo.setTextColor(0xFF4CAF50); // Material Green
                    tvServerInfo.setBackgroundColor(0xFFE8F5E8); // Light Green background
                    break;
                case "disconnected":
                default:
                    info = "⚪ 服务端: 未启动";
                    tvServerInfo.setTextColor(0xFF757575); // Gray
                    tvServerInfo.setBackgroundColor(0xFFF5F5F5); // Light Gray background
                    break;
            }
            tvServerInfo.setText(info);
        });
    }

    private void clearServerInfo() {
        updateServerInfo("", 0, "disconnected");
    }

    private void updateProgress(long current, long total) {
        runOnUiThread(() -> {
            if (total > 0) {
                // The percentage is computed in long before the cast, so large files don't
                // overflow. Example: 512 of 2048 bytes gives 25.
                int progress = (int) (current * 100 / total);
                progressBar.setProgress(progress);
            }

            double mbTransferred = current / 1024.0 / 1024.0;
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Skipped when no millisecond has passed since startTime, so the speed division never
            // uses zero.
            if (elapsedTime > 0) {
                double speedMB = mbTransferred / (elapsedTime / 1000.0);
                updateSpeed(String.format("已接收: %.2f MB - 速度: %.2f MB/s", mbTransferred, speedMB));
            }
        });
    }

    private String formatFileSize(long bytes) {
        // Sizes step by 1024, and 1024*1024*1024 still fits in an int. Example: 1536 bytes gives
        // 1.50 KB.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / 1024.0 / 1024.0);
        return String.format("%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean allGranted = true;
            // An empty result array, as on a cancelled request, leaves allGranted true and shows
            // no toast.
            for (int result : grantResults) {
                if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                // A refusal is only reported: nothing is requested again, and receiving can still
                // be started.
                Toast.makeText(this, "需要相关权限才能正常使用", Toast.LENGTH_LONG).show();
            }
        }
    }
}
