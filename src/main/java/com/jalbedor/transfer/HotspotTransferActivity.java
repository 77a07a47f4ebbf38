/*
 * Runs a one-to-one file transfer between two phones over a Wi-Fi hotspot. One side listens on a
 * TCP port and writes what it receives into the app-specific Downloads directory; the other side
 * picks a document, finds the listener and streams the document to it. On the wire the sender
 * writes an 8-byte big-endian length followed by the raw bytes, and the receiver ignores
 * connections that close before sending anything, which is what the sender's reachability probes
 * produce. Click handlers run on the UI thread and hand blocking work such as port search, probing
 * and socket I/O to plain threads, which report back through runOnUiThread-based helpers. The
 * selected document, the listening socket, the timing counters and the auto/manual address mode
 * are activity fields shared by these threads.
 */
package com.jalbedor.transfer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Methods that sleep, connect or scan block their caller for up to several seconds, so the click
 * handlers mostly wrap them in new Thread. The update* helpers may be called from any thread
 * because each one posts its view change with runOnUiThread.
 */
public class HotspotTransferActivity extends AppCompatActivity {

    private static final String DEFAULT_SSID = "11111111";
    private static final String DEFAULT_PASSWORD = "12345678";
    /**
     * Not final, because setHotspotAddresses replaces it at run time. It is the last-resort target
     * in detectServerIp and getOptimalServerIp. It is also the value that unlocks the
     * backup-address stage in connectToServerWithRetry, and one of the addresses the diagnosis
     * probes.
     */
    static String DEFAULT_HOTSPOT_IP = "192.168.43.1";
    /**
     * Tried only after every preferred port on the primary target has failed, and only when that
     * target equals DEFAULT_HOTSPOT_IP. A successful connection here also writes this address into
     * the address field.
     */
    private static String FALLBACK_IP = "192.168.1.1";
    /**
     * Order is significant: the receiver binds the first free entry and the sender probes the
     * entries in the same order, so two idle devices meet on the first one. PREFERRED_PORTS[0] is
     * also the single port used by the two-argument isServerReachable, so every address scan looks
     * only there.
     */
    private static final int[] PREFERRED_PORTS = {8889, 8890, 8891, 8888, 8080, 9999, 7777, 6666, 5555};
    private static final int MAX_PORT_RETRY = 20;
    /**
     * Chunk size for both directions. The receiver may get fewer bytes per read, and only the
     * declared file length decides when it stops.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int PERMISSIONS_REQUEST_CODE = 1003;
    /**
     * The two request codes only need to differ from each other. onActivityResult matches
     * FILE_SELECT_CODE to recognise the picker result.
     */
    private static final int FILE_SELECT_CODE = 1004;

    // UI组件
    private EditText etSsid, etPassword, etServerIp;
    private Button btnCreateHotspot, btnConnectWifi, btnSend, btnReceive, btnSelectFile;
    private Button btnQuickReceive, btnQuickSend, btnToggleIpMode, btnDiagnose;
    private TextView tvStatus, tvSpeed, tvHotspotInfo, tvSelectedFile, tvSteps;
    private TextView tvServerInfo; // 服务端信息显示
    private ProgressBar progressBar;

    // 功能组件
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Held so that stopReceiving can close the listener from the UI thread. Closing it makes a
     * blocked accept() throw, which ends the receive thread through its IOException handler. The
     * receive thread clears this field on completion or error.
     */
    private ServerSocket currentServerSocket;
    private File selectedFile;
    private Uri selectedFileUri;
    private String selectedFileName;
    /**
     * Taken from the provider's SIZE column rather than from counting bytes. It is written as the
     * length header, so the receiver stops after this many bytes whatever the stream actually
     * delivers.
     */
    private long selectedFileSize;
    
    // 服务端连接信息
    private int currentServerPort = -1;

    // 统计信息
    private long startTime;
    /**
     * totalBytes and startTime are written by the transfer threads and read by updateProgress on
     * the UI thread. They are plain fields, so a send and a receive running at the same time would
     * share them.
     */
    private long totalBytes;
    
    // IP地址管理
    private boolean autoIpMode = true;
    
    // 状态管理
    private boolean isQuickMode = false;

    /**
     * 热点服务端地址与备用地址（默认 192.168.43.1、192.168.1.1），本页和 SenderActivity 连接、诊断时使用
     */
    public static void setHotspotAddresses(String hotspotIp, String fallbackIp) {
        // Later reads pick up the new values. The address field, however, is filled from
        // DEFAULT_HOTSPOT_IP only in initViews, during auto detection, or when a fallback path
        // writes it, so an open page shows the old text until one of those runs.
        DEFAULT_HOTSPOT_IP = hotspotIp;
        FALLBACK_IP = fallbackIp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_transfer);

        // Views are bound first because initViews itself calls updateIpModeUI and updateStepsHint,
        // which touch them. Permissions are requested last and asynchronously, so the buttons are
        // live before the user answers the dialog.
        initViews();
        initWifi();
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        // Closing the listener here is what stops a receive thread parked in accept(). A sending
        // thread is not tracked and runs until its own I/O ends.
        super.onDestroy();
        stopReceiving();
    }

    private void initViews() {
        // Every later method assumes these lookups succeeded; the ids belong to the layout set in
        // onCreate.
        etSsid = findViewById(R.id.et_ssid);
        etPassword = findViewById(R.id.et_password);
        etServerIp = findViewById(R.id.et_server_ip);
        btnCreateHotspot = findViewById(R.id.btn_create_hotspot);
        btnConnectWifi = findViewById(R.id.btn_connect_wifi);
        btnSend = findViewById(R.id.btn_send);
        btnReceive = findViewById(R.id.btn_receive);
        btnSelectFile = findViewById(R.id.btn_select_file);
        btnQuickReceive = findViewById(R.id.btn_quick_receive);
        btnQuickSend = findViewById(R.id.btn_quick_send);
        btnToggleIpMode = findViewById(R.id.btn_toggle_ip_mode);
        btnDiagnose = findViewById(R.id.btn_diagnose);
        tvStatus = findViewById(R.id.tv_status);
        tvSpeed = findViewById(R.id.tv_speed);
        tvHotspotInfo = findViewById(R.id.tv_hotspot_info);
        tvSelectedFile = findViewById(R.id.tv_selected_file);
        tvSteps = findViewById(R.id.tv_steps);
        tvServerInfo = findViewById(R.id.tv_server_info);
        progressBar = findViewById(R.id.progress_bar);

        // 设置默认值
        etSsid.setText(DEFAULT_SSID);
        etPassword.setText(DEFAULT_PASSWORD);
        // Prefilled with the default address. In auto mode the field is disabled and later
        // overwritten by detection; in manual mode its trimmed text becomes the sender's target.
        etServerIp.setText(DEFAULT_HOTSPOT_IP);

        // 设置按钮点击事件
        btnCreateHotspot.setOnClickListener(v -> createHotspot());
        btnConnectWifi.setOnClickListener(v -> connectToWifi());
        btnSelectFile.setOnClickListener(v -> selectFile());
        btnSend.setOnClickListener(v -> sendSelectedFile());
        btnReceive.setOnClickListener(v -> startReceiving());
        btnQuickReceive.setOnClickListener(v -> quickReceiveMode());
        btnQuickSend.setOnClickListener(v -> quickSendMode());
        btnToggleIpMode.setOnClickListener(v -> toggleIpMode());
        btnDiagnose.setOnClickListener(v -> startConnectionDiagnosis());

        // 初始化提示
        updateStepsHint("start");
        // Applies the initial auto mode, which keeps the address field disabled until the user
        // switches to manual.
        updateIpModeUI();
    }

    private void initWifi() {
        // WifiManager is fetched from the application context, while ConnectivityManager comes
        // from the activity. Both are reused by the connect helpers, though several methods fetch
        // fresh instances themselves.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void checkPermissions() {
        // Only permissions not yet granted are requested, so when all five are held no dialog
        // appears. This method does not wait for the user's answer.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[0]),
                    PERMISSIONS_REQUEST_CODE);
        }
    }

    // 创建WiFi热点
    private void createHotspot() {
        // The values are taken from the fields without trimming, so stray spaces become part of
        // the SSID or password.
        String ssid = etSsid.getText().toString();
        String password = etPassword.getText().toString();

        // Eight characters is the minimum WPA2 passphrase length. The empty check is already
        // implied by the length check, and both cases share one message.
        if (ssid.isEmpty() || password.isEmpty() || password.length() < 8) {
            Toast.makeText(this, "SSID不能为空，密码至少8位",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // From Android 10 on, this path only shows the values to enter by hand; nothing here
        // starts a hotspot. The expected local address it shows is DEFAULT_HOTSPOT_IP.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            updateStatus("Android 10+ 需要手动开启热点");
            tvHotspotInfo.setText("请手动开启热点:\n设置 -> 网络和互联网 -> 热点和网络共享 -> WLAN热点\n" +
                    "SSID: " + ssid + "\n密码: " + password + "\n" +
                    "开启后，本机IP通常为: " + DEFAULT_HOTSPOT_IP);

            Toast.makeText(this, "请手动开启热点，参考上方说明",
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = ssid;
                wifiConfig.preSharedKey = password;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                updateStatus("尝试创建热点... (可能需要ROOT权限)");
                tvHotspotInfo.setText("热点信息:\nSSID: " + ssid + "\n密码: " + password);

            } catch (Exception e) {
                e.printStackTrace();
                updateStatus("创建热点失败: " + e.getMessage());
                Toast.makeText(this, "请手动开启热点", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 连接到WiFi热点
    private void connectToWifi() {
        String ssid = etSsid.getText().toString();
        String password = etPassword.getText().toString();

        if (ssid.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入SSID和密码",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Android 10 and later, a WifiNetworkSpecifier request asks the system to join the
            // given WPA2 network on behalf of this app.
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // Binding the whole process routes every later socket, transfer sockets
                    // included, over this network even if the hotspot has no internet. Without it
                    // the system could keep using another default network.
                    connectivityManager.bindProcessToNetwork(network);
                    // Network callbacks arrive off the UI thread, so the toast is posted with
                    // runOnUiThread.
                    runOnUiThread(() -> {
                        updateStatus("已连接到WiFi: " + ssid);
                        Toast.makeText(HotspotTransferActivity.this, "连接成功",
                                Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    runOnUiThread(() -> {
                        updateStatus("连接失败");
                        Toast.makeText(HotspotTransferActivity.this, "连接失败",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            };

            // requestNetwork returns at once. The status below appears immediately and is replaced
            // by the callback's message once the outcome is known.
            connectivityManager.requestNetwork(request, networkCallback);
            updateStatus("正在连接到 " + ssid + "...");

        } else {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and a text passphrase wrapped in double quotes;
            // without the quotes the values would be read as hex.
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";

            int networkId = wifiManager.addNetwork(wifiConfig);
            // The order is disconnect, then enable with disableOthers set to true, then reconnect.
            // This makes the device drop its current network and prefer the new entry.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();

            updateStatus("正在连接到 " + ssid + "...");
        }
    }

    // 文件选择方法
    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        try {
            startActivityForResult(Intent.createChooser(intent, "选择要传输的文件"), 
                                 FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    // 处理文件选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a successful picker result is handled; a cancelled pick leaves the previous
        // selection unchanged.
        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Cursor cursor = null;
                try {
                    selectedFileUri = data.getData();
                    
                    // 获取文件信息
                    String[] projection = {
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE
                    };
                    
                    // Only the display name and size are queried. The bytes are read later
                    // straight from selectedFileUri, so no file path is needed.
                    cursor = getContentResolver().query(selectedFileUri, projection, null, null, null);
                    
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 for a column the provider lacks. The getString
                        // or getLong below then throws, and the generic catch shows the error
                        // toast.
                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        
                        selectedFileName = cursor.getString(nameIndex);
                        selectedFileSize = cursor.getLong(sizeIndex);
                        
                        // The cursor is closed here and again in finally; the finally close covers
                        // the exception paths.
                        cursor.close();
                        
                        tvSelectedFile.setText("已选择: " + selectedFileName + 
                                             " (" + formatFileSize(selectedFileSize) + ")");
                        Toast.makeText(this, "文件已选择", Toast.LENGTH_SHORT).show();
                        
                    } else {
                        Toast.makeText(this, "无法获取文件信息", Toast.LENGTH_SHORT).show();
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "文件选择失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    // 获取URI对应的文件路径
    private String getPathFromUri(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    // 格式化文件大小
    private String formatFileSize(long size) {
        // Thresholds are powers of 1024 and each unit shows two decimals. For example, 1536 gives
        // 1.50 KB, 5,242,880 gives 5.00 MB, and 1023 stays 1023 B. The GB threshold,
        // 1,073,741,824, still fits in an int.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    // 发送选中的文件
    private void sendSelectedFile() {
        // A document must be chosen first. The name and size used below are whatever
        // onActivityResult last stored.
        if (selectedFileUri == null) {
            Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
            return;
        }

        // Resolved on the calling UI thread before the worker starts. In auto mode this runs
        // detectServerIp, which may probe addresses with one-second timeouts.
        String serverIp = getOptimalServerIp();
        if (serverIp == null) {
            Toast.makeText(this, "无法确定服务端IP地址",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        // All socket work happens on this thread. UI changes go through updateStatus,
        // updateProgress or runOnUiThread.
        new Thread(() -> {
            InputStream inputStream = null;
            Socket socket = null;
            try {
                updateStatus("连接到服务端 " + serverIp + "...");

                // Returns an already connected socket, or null after all four discovery stages
                // fail. A null result becomes an IOException so the catch reports a single
                // message.
                socket = connectToServerWithRetry(serverIp);
                if (socket == null) {
                    throw new IOException("无法连接到服务端");
                }

                updateStatus("开始发送文件: " + selectedFileName);
                // Start time and byte count are reset only once the connection exists, so the
                // reported speed excludes discovery time.
                startTime = System.currentTimeMillis();
                totalBytes = 0;

                OutputStream outputStream = socket.getOutputStream();
                
                // 通过ContentResolver打开输入流
                inputStream = getContentResolver().openInputStream(selectedFileUri);
                
                // openInputStream can return null for some providers; treating that as an
                // IOException keeps a single failure path.
                if (inputStream == null) {
                    throw new IOException("无法打开文件");
                }

                // 发送文件大小信息
                long fileSize = selectedFileSize;
                // This is the eight-byte big-endian length header: write(int) sends only the low 8
                // bits of each shifted value. For 1,048,576 bytes (0x100000) the bytes are 00 00
                // 00 00 00 10 00 00. startReceiving rebuilds the value with the reverse shifts.
                outputStream.write((int)(fileSize >> 56));
                outputStream.write((int)(fileSize >> 48));
                outputStream.write((int)(fileSize >> 40));
                outputStream.write((int)(fileSize >> 32));
                outputStream.write((int)(fileSize >> 24));
                outputStream.write((int)(fileSize >> 16));
                outputStream.write((int)(fileSize >> 8));
                outputStream.write((int)fileSize);

                // 发送文件内容
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                // Copies until the document's stream ends. The number of bytes sent depends on the
                // stream, not on the header value.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    // Called once per chunk, and each call posts a UI update, so the 8 KB buffer
                    // bounds how often the progress bar is redrawn.
                    updateProgress(totalBytes, fileSize);
                }

                // Closing the output stream also closes the socket and signals end of data to the
                // receiver. The explicit socket close and the one in finally have no further
                // effect.
                outputStream.close();
                socket.close();

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // Speed is in megabytes per second, with 1 MB = 1,048,576 bytes. For example,
                // 10,485,760 bytes in 2,000 ms gives 10 / 2 = 5.00 MB/s.
                double speed = (totalBytes / 1024.0 / 1024.0) / (duration / 1000.0);

                runOnUiThread(() -> {
                    updateStatus("发送完成！");
                    updateSpeed(String.format("速度: %.2f MB/s", speed));
                    clearServerInfo(); // 清除服务端信息显示
                    Toast.makeText(this, "传输完成！速度: " +
                            String.format("%.2f MB/s", speed), Toast.LENGTH_LONG).show();
                });

            } catch (Exception e) {
                // Every failure, including the null-socket case, ends up here and its message is
                // shown in the status line.
                e.printStackTrace();
                runOnUiThread(() -> {
                    updateStatus("发送失败: " + e.getMessage());
                });
            } finally {
                // Both resources are closed on every path; errors from closing are only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // 接收文件
    private void startReceiving() {
        // Everything from port choice to saving the file runs on this thread and the method
        // returns immediately, which lets quickReceiveMode call it from its own worker.
        new Thread(() -> {
            ServerSocket serverSocket = null;
            Socket clientSocket = null;
            FileOutputStream fileOutputStream = null;

            try {
                // 智能端口选择
                int port = findOptimalPort();
                // Recorded before binding. If the bind below fails, the field is overwritten with
                // the system-assigned port.
                currentServerPort = port;
                
                try {
                    // findOptimalPort released its test socket, so another process may take the
                    // port in between; that case lands in the BindException branch.
                    serverSocket = new ServerSocket(port);
                    currentServerSocket = serverSocket;

                    updateStatus("🟢 服务端已启动 (端口: " + port + ")");

                    // getLocalIpAddress may return null. The toast and the server panel then show
                    // a placeholder instead of an address.
                    String localIp = getLocalIpAddress();
                    final String finalIp = (localIp != null) ? localIp : "本机";
                    
                    updateServerInfo(finalIp, port, "listening");
                    
                    runOnUiThread(() -> {
                        Toast.makeText(HotspotTransferActivity.this,
                                "✅ 服务端已启动: " + finalIp + ":" + port,
                                Toast.LENGTH_SHORT).show();
                    });

                } catch (BindException e) {
                    // 端口被占用时改用系统分配的端口
                    try {
                        // Port 0 lets the system pick a free ephemeral port, and getLocalPort
                        // reads the real number back. Senders probe only the fixed port lists in
                        // discoverServer and connectToServerWithRetry.
                        serverSocket = new ServerSocket(0);
                        final int finalPort = serverSocket.getLocalPort(); // 获取系统分配的端口
                        currentServerPort = finalPort;
                        currentServerSocket = serverSocket;
                        
                        updateStatus("🟢 服务端已启动 (系统分配端口: " + finalPort + ")");

                        String localIp = getLocalIpAddress();
                        final String finalIp = (localIp != null) ? localIp : "本机";
                        
                        updateServerInfo(finalIp, finalPort, "listening");
                        
                        runOnUiThread(() -> {
                            Toast.makeText(HotspotTransferActivity.this,
                                    "✅ 服务端已启动: " + finalIp + ":" + finalPort,
                                    Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception startError) {
                        // Any failure of the fallback bind is wrapped, so the outer catch reports
                        // one message through getReceiveErrorMessage.
                        throw new IOException("无法启动服务端，所有端口都不可用", startError);
                    }
                }

                // 发送方发现服务端时的探测连接连上即关闭、不带数据，跳过它们
                clientSocket = serverSocket.accept();
                // The byte that ends this loop is the first byte of the length header. It is kept
                // and folded into fileSize below rather than read again. Each closed probe costs
                // one more blocking accept().
                int firstByte;
                while ((firstByte = clientSocket.getInputStream().read()) == -1) {
                    clientSocket.close();
                    clientSocket = serverSocket.accept();
                }
                // The peer address appears only after real data has arrived, so probe connections
                // never show up here.
                updateStatus("客户端已连接: " + clientSocket.getInetAddress().getHostAddress() + "\n开始接收文件...");

                startTime = System.currentTimeMillis();
                totalBytes = 0;

                InputStream inputStream = clientSocket.getInputStream();

                // Rebuilds the big-endian header: starting from the first byte, each step shifts
                // left by 8 and ORs in the next byte. Bytes 00 00 00 00 00 10 00 00 give 0x10,
                // then 0x1000, then 0x100000 = 1,048,576.
                long fileSize = firstByte;
                for (int i = 1; i < 8; i++) {
                    fileSize = (fileSize << 8) | (inputStream.read() & 0xFF);
                }

                // The sender's file name is not transmitted, so every file is saved under a
                // timestamped .dat name in the app-specific Downloads directory. The timestamp
                // keeps successive receipts apart.
                File receiveFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "received_file_" + System.currentTimeMillis() + ".dat");
                fileOutputStream = new FileOutputStream(receiveFile);

                byte[] buffer = new byte[BUFFER_SIZE];
                // Stops exactly at the declared length even if the peer sends more. An early end
                // of stream throws, so a short transfer is reported as a failure, and the partial
                // file is left where it is.
                while (totalBytes < fileSize) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) throw new IOException("连接已断开，文件未接收完整");

                    // Caps the write at what remains. With 1,000 bytes declared and 800 already
                    // written, an 8,192-byte read writes only 200.
                    int toWrite = (int) Math.min(bytesRead, fileSize - totalBytes);
                    fileOutputStream.write(buffer, 0, toWrite);
                    totalBytes += toWrite;
                    updateProgress(totalBytes, fileSize);
                }

                // Resources close in the order file, stream, client, listener. Clearing
                // currentServerSocket means a later stopReceiving has nothing to close.
                fileOutputStream.close();
                inputStream.close();
                clientSocket.close();
                serverSocket.close();
                currentServerSocket = null;

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                double speed = (totalBytes / 1024.0 / 1024.0) / (duration / 1000.0);

                runOnUiThread(() -> {
                    updateStatus("接收完成！");
                    updateSpeed(String.format("速度: %.2f MB/s", speed));
                    clearServerInfo(); // 清除服务端信息显示
                    Toast.makeText(HotspotTransferActivity.this,
                            "接收完成！速度: " + String.format("%.2f MB/s", speed),
                            Toast.LENGTH_LONG).show();
                });

            } catch (IOException e) {
                // Also reached when stopReceiving closes the listener during accept(), because the
                // resulting SocketException is an IOException. Each resource opened so far is
                // closed, and only if it was created.
                e.printStackTrace();
                
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (clientSocket != null) clientSocket.close();
                    if (serverSocket != null) serverSocket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                // Cleared on failure as well, so the activity never keeps a reference to a closed
                // listener.
                currentServerSocket = null;
                
                // Computed on the worker so that the UI lambda captures only a final string.
                final String errorMessage = getReceiveErrorMessage(e);
                
                runOnUiThread(() -> {
                    updateStatus("接收失败: " + errorMessage);
                    Toast.makeText(HotspotTransferActivity.this,
                            "接收失败: " + errorMessage,
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // 获取接收错误消息
    private String getReceiveErrorMessage(IOException e) {
        // Maps known message fragments to shorter texts. Matching is a plain case-sensitive
        // substring test, the first matching branch wins, and unknown messages pass through
        // unchanged.
        String message = e.getMessage();
        if (message == null) {
            // A null message, which some socket exceptions carry, gives a generic text instead of
            // the word null.
            return "未知错误";
        }
        
        if (message.contains("EADDRINUSE") || message.contains("Address already in use")) {
            return "端口被占用，请稍后重试或重启应用";
        } else if (message.contains("无法找到可用端口")) {
            return "所有端口都被占用，请重启应用";
        } else if (message.contains("Connection refused")) {
            return "连接被拒绝";
        } else if (message.contains("timeout")) {
            return "连接超时";
        } else {
            return message;
        }
    }

    // 停止接收
    private void stopReceiving() {
        // Closing is enough to stop the receiver: the worker's accept() or read then throws, and
        // its catch performs the remaining cleanup.
        if (currentServerSocket != null) {
            try {
                currentServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentServerSocket = null;
        }
    }

    // 创建测试文件
    private File createTestFile(int size) throws IOException {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test_file.dat");
        FileOutputStream fos = new FileOutputStream(file);

        byte[] buffer = new byte[BUFFER_SIZE];
        int remaining = size;

        while (remaining > 0) {
            int toWrite = Math.min(remaining, buffer.length);
            fos.write(buffer, 0, toWrite);
            remaining -= toWrite;
        }

        fos.close();
        return file;
    }

    // UI更新方法
    private void updateStatus(final String status) {
        // Posted through runOnUiThread so that worker threads may call it; when called on the UI
        // thread the update runs immediately.
        runOnUiThread(() -> tvStatus.setText(status));
    }

    private void updateSpeed(final String speed) {
        runOnUiThread(() -> tvSpeed.setText(speed));
    }

    // 更新服务端信息显示
    private void updateServerInfo(final String ip, final int port, final String status) {
        // Chooses the label, text colour and background from a fixed set of status keys; any
        // unknown key renders like disconnected.
        runOnUiThread(() -> {
            String info;
            int color;
            int backgroundColor;
            
            switch (status) {
                case "listening":
                    info = "🟢 服务端监听: " + ip + ":" + port;
                    // Colours are ARGB ints with full alpha, the 0xFF prefix.
                    color = 0xFF4CAF50; // 绿色
                    backgroundColor = 0xFFE8F5E8;
                    break;
                case "connected":
                    info = "🔗 已连接服务端: " + ip + ":" + port;
                    color = 0xFF2196F3; // 蓝色
                    backgroundColor = 0xFFE3F2FD;
                    break;
                case "disconnected":
                    info = "⚪ 服务端: 未连接";
                    color = 0xFF757575; // 灰色
                    backgroundColor = 0xFFF5F5F5;
                    break;
                case "failed":
                    info = "❌ 连接失败: " + ip + ":" + port;
                    color = 0xFFF44336; // 红色
                    backgroundColor = 0xFFFFEBEE;
                    break;
                default:
                    info = "⚪ 服务端: 未连接";
                    color = 0xFF757575;
                    backgroundColor = 0xFFF5F5F5;
                    break;
            }
            
            tvServerInfo.setText(info);
            tvServerInfo.setTextColor(color);
            tvServerInfo.setBackgroundColor(backgroundColor);
        });
    }

    private void clearServerInfo() {
        // Resets the panel to the disconnected look. The empty address and zero port are not used
        // by that case.
        updateServerInfo("", 0, "disconnected");
    }

    // 获取本机IP地址
    private String getLocalIpAddress() {
        // Prefers the Wi-Fi interface address and falls back to scanning all interfaces. Returns
        // null when neither yields an IPv4 address or when a call throws.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int ipAddress = wifiInfo.getIpAddress();
                    // WifiInfo reports the address as an int whose lowest byte is the first octet,
                    // hence the masks going from low to high bits. A value of 0 means Wi-Fi has no
                    // address, and the interface scan takes over.
                    if (ipAddress != 0) {
                        return String.format("%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff));
                    }
                }
            }
            
            // Returns the first non-loopback IPv4 address in enumeration order, which is not
            // necessarily the hotspot interface.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 智能端口选择
    private int findOptimalPort() {
        // Tries the preferred list, then every port from 8000 to 9000, then asks the system for
        // any free port. The final return is reached only if even that fails.
        for (int port : PREFERRED_PORTS) {
            if (isPortAvailable(port)) {
                return port;
            }
        }
        
        // Up to 1,001 bind attempts; ports already checked in the preferred list are tested again.
        for (int port = 8000; port <= 9000; port++) {
            if (isPortAvailable(port)) {
                return port;
            }
        }
        
        try {
            // The ephemeral port is released before returning, so startReceiving binds it again
            // and may still hit a BindException.
            ServerSocket tempSocket = new ServerSocket(0);
            int systemPort = tempSocket.getLocalPort();
            tempSocket.close();
            return systemPort;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return PREFERRED_PORTS[0];
    }

    private boolean isPortAvailable(int port) {
        // Availability is tested by binding and immediately closing, so the answer can be stale by
        // the time the caller binds.
        try {
            ServerSocket testSocket = new ServerSocket(port);
            testSocket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 服务发现功能
    private ServerInfo discoverServer(String baseIp) {
        // Despite the parameter name, baseIp is used as a full host address; only the port varies.
        runOnUiThread(() -> updateStatus("🔍 智能扫描服务端..."));

        // Preferred ports get 1 s each and fallback ports 0.5 s each, so a silent host costs up to
        // 9 × 1 + 7 × 0.5 = 12.5 s. Ports present in both lists are probed twice.
        for (int port : PREFERRED_PORTS) {
            if (isServerReachable(baseIp, port, 1000)) {
                return new ServerInfo(baseIp, port);
            }
        }

        int[] fallbackPorts = {8000, 8001, 8002, 8080, 8888, 9000, 9999};
        for (int port : fallbackPorts) {
            if (isServerReachable(baseIp, port, 500)) {
                return new ServerInfo(baseIp, port);
            }
        }

        return null;
    }

    private boolean isServerReachable(String ip, int port, int timeout) {
        // A completed TCP handshake counts as reachable. The socket is closed straight away, which
        // the receiver sees as an empty connection and skips. Any exception, timeout included,
        // means not reachable.
        try {
            Socket socket = new Socket();
            socket.connect(new java.net.InetSocketAddress(ip, port), timeout);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Immutable host-and-port pair returned by discoverServer; toString gives host:port for status
     * texts.
     */
    private static class ServerInfo {
        public final String ip;
        public final int port;
        
        public ServerInfo(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
        
        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }

    private void updateProgress(final long current, final long total) {
        runOnUiThread(() -> {
            // A total of 0 skips the bar update and so avoids dividing by zero; the size text is
            // still updated.
            if (total > 0) {
                // Percent is computed in long arithmetic before the cast: 4,096 of 8,192 bytes
                // gives 50.
                int progress = (int) ((current * 100) / total);
                progressBar.setProgress(progress);
            }

            double mb = current / 1024.0 / 1024.0;
            long currentTime = System.currentTimeMillis();
            // Speed uses the shared startTime, so it is the average since the transfer began, not
            // the rate of the last chunk.
            long elapsed = currentTime - startTime;
            if (elapsed > 0) {
                double speed = mb / (elapsed / 1000.0);
                updateSpeed(String.format("%.2f MB - 速度: %.2f MB/s", mb, speed));
            }
        });
    }

    // 快速接收模式
    private void quickReceiveMode() {
        isQuickMode = true;
        updateStepsHint("quick_receive_start");
        
        // Both the hotspot step and the receiver start run off the UI thread; startReceiving then
        // starts its own worker.
        new Thread(() -> {
            try {
                runOnUiThread(() -> {
                    updateStatus("正在自动创建热点...");
                    Toast.makeText(this, "正在自动创建热点，请稍候...", Toast.LENGTH_SHORT).show();
                });

                // createHotspotProgrammatically returns false on every path, so the else branch is
                // the one taken. Both branches call startReceiving.
                boolean success = createHotspotProgrammatically();
                
                if (success) {
                    Thread.sleep(3000);
                    
                    runOnUiThread(() -> {
                        updateStatus("热点已创建，正在启动接收服务...");
                        updateStepsHint("quick_receive_ready");
                    });
                    
                    startReceiving();
                    
                } else {
                    runOnUiThread(() -> {
                        updateStatus("自动创建热点失败，请手动操作");
                        updateStepsHint("manual_hotspot");
                        Toast.makeText(this, "请手动开启热点：\n设置 → 热点 → 开启\nSSID: " + DEFAULT_SSID + "\n密码: " + DEFAULT_PASSWORD, 
                                     Toast.LENGTH_LONG).show();
                    });
                    // The receiver starts even though the hotspot may not be on yet.
                    // ServerSocket(port) binds all local interfaces, so it can accept connections
                    // once the user enables the hotspot.
                    startReceiving();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    updateStatus("创建热点失败: " + e.getMessage());
                    Toast.makeText(this, "请手动开启热点", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // 智能发送模式
    private void quickSendMode() {
        isQuickMode = true;
        updateStepsHint("quick_send_start");
        
        // Checked on the UI thread; it only reads WifiInfo and does not touch the network.
        if (isConnectedToTargetHotspot()) {
            runOnUiThread(() -> {
                updateStatus("已连接到热点 " + DEFAULT_SSID + "，正在验证服务端...");
                Toast.makeText(this, "检测到已连接目标热点", Toast.LENGTH_SHORT).show();
            });
            
            new Thread(() -> {
                String serverIp = detectServerIp();
                // Verification probes only PREFERRED_PORTS[0] with a 3 s timeout, so a receiver on
                // any other port is reported as unreachable here.
                if (serverIp != null && isServerReachable(serverIp, 3000)) {
                    runOnUiThread(() -> {
                        updateStatus("服务端验证成功: " + serverIp);
                        updateStepsHint("quick_send_ready");
                        etServerIp.setText(serverIp);
                        // On success the detected address is written into the field and the picker
                        // opens. The send itself still needs the Send button.
                        selectFile();
                    });
                } else {
                    runOnUiThread(() -> {
                        updateStatus("服务端不可达，请确认接收方已启动");
                        updateStepsHint("manual_connect");
                        Toast.makeText(this, "请确认接收方已点击'接收'按钮", 
                                     Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
            
        } else {
            new Thread(() -> {
                try {
                    runOnUiThread(() -> {
                        updateStatus("正在扫描热点: " + DEFAULT_SSID + "...");
                        Toast.makeText(this, "正在自动连接热点，请稍候...", Toast.LENGTH_SHORT).show();
                    });

                    // Blocks this worker for up to about 10 s on Android 10 and later. The older
                    // path returns false immediately while a separate poller keeps watching.
                    boolean success = connectToHotspotAutomatically();
                    
                    if (success) {
                        runOnUiThread(() -> {
                            updateStatus("连接成功，请选择文件");
                            updateStepsHint("quick_send_ready");
                            Toast.makeText(this, "连接成功！请选择要发送的文件", Toast.LENGTH_SHORT).show();
                            selectFile();
                        });
                    } else {
                        runOnUiThread(() -> {
                            updateStatus("自动连接失败");
                            updateStepsHint("manual_connect");
                            Toast.makeText(this, "自动连接失败，请手动操作：\n\n" +
                                         "1. 确认接收方已开启热点\n" +
                                         "2. 设置 → WiFi → 选择 '" + DEFAULT_SSID + "'\n" +
                                         "3. 输入密码: " + DEFAULT_PASSWORD + "\n" +
                                         "4. 连接成功后重新点击'一键发送'", 
                                         Toast.LENGTH_LONG).show();
                            
                            // Opening Wi-Fi settings lets the user join the network by hand;
                            // tapping quick send again then finds it through
                            // isConnectedToTargetHotspot.
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        });
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        updateStatus("连接异常: " + e.getMessage());
                        updateStepsHint("manual_connect");
                        Toast.makeText(this, "连接出现异常，请手动连接热点", Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        }
    }

    private boolean createHotspotProgrammatically() {
        try {
            // From Android 8 on, this only opens wireless settings with instructions and returns
            // false; no path in this method returns true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                runOnUiThread(() -> {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                    Toast.makeText(this, "请在设置中开启热点：\nSSID: " + DEFAULT_SSID + 
                                 "\n密码: " + DEFAULT_PASSWORD, Toast.LENGTH_LONG).show();
                });
                return false;
                
            } else {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = DEFAULT_SSID;
                wifiConfig.preSharedKey = DEFAULT_PASSWORD;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chooses the connect path by API level. Any exception becomes false, with its message shown
     * in the status line.
     */
    private boolean connectToHotspotAutomatically() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return connectWithNetworkSpecifier();
            } else {
                return connectWithLegacyMethod();
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> updateStatus("连接失败: " + e.getMessage()));
            return false;
        }
    }

    private boolean connectWithNetworkSpecifier() {
        try {
            // A one-element array lets the verification thread set a result that this blocked
            // thread reads after waking. lock pairs the wait below with the notify calls.
            final boolean[] success = {false};
            final Object lock = new Object();
            
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(DEFAULT_SSID)
                    .setWpa2Passphrase(DEFAULT_PASSWORD)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // Bound before probing so that the reachability checks and later transfer
                    // sockets use the hotspot network.
                    connectivityManager.bindProcessToNetwork(network);
                    runOnUiThread(() -> updateStatus("WiFi连接成功，正在验证服务端..."));
                    
                    // Verification moves to its own thread so the callback does not sleep or block
                    // on sockets.
                    new Thread(() -> {
                        try {
                            // Gives the new link two seconds to settle before detection and
                            // probing.
                            Thread.sleep(2000);
                            
                            // Starts from the default address and takes detectServerIp's answer
                            // when it has one.
                            String serverIp = DEFAULT_HOTSPOT_IP;
                            String detectedIp = detectServerIp();
                            if (detectedIp != null) {
                                serverIp = detectedIp;
                            }
                            
                            if (isServerReachable(serverIp, 3000)) {
                                final String finalIp = serverIp;
                                runOnUiThread(() -> {
                                    updateStatus("已连接到热点，服务端可达: " + finalIp);
                                    etServerIp.setText(finalIp);
                                });
                                
                                // success is set inside the lock before notify, so the waiting
                                // thread sees true once it reacquires the monitor.
                                synchronized (lock) {
                                    success[0] = true;
                                    lock.notify();
                                }
                            } else {
                                runOnUiThread(() -> updateStatus("已连接WiFi但无法访问服务端"));
                                
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> updateStatus("验证服务端失败: " + e.getMessage()));
                            
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }).start();
                }

                @Override
                public void onUnavailable() {
                    // A failed request notifies at once, so the caller returns false without
                    // waiting for the full timeout.
                    runOnUiThread(() -> updateStatus("WiFi连接失败"));
                    
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // Losing the network only updates the status; it does not wake the waiting
                    // thread.
                    runOnUiThread(() -> updateStatus("WiFi连接丢失"));
                }
            };

            connectivityManager.requestNetwork(request, networkCallback);
            
            synchronized (lock) {
                // Waits at most 10 s. If no notify arrives in time, success keeps its initial
                // value of false.
                lock.wait(10000);
            }
            
            return success[0];
            
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> updateStatus("网络连接异常: " + e.getMessage()));
            return false;
        }
    }

    /**
     * Returns false at once after sending the user to Wi-Fi settings. The background loop checks
     * once a second for 30 s, and when it finds the target SSID and a server on PREFERRED_PORTS[0]
     * it fills in the address field. The loop's result never reaches the caller.
     */
    private boolean connectWithLegacyMethod() {
        runOnUiThread(() -> {
            updateStatus("请手动连接热点: " + DEFAULT_SSID);
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, "请在WiFi设置中连接热点: " + DEFAULT_SSID + 
                         "\n密码: " + DEFAULT_PASSWORD, Toast.LENGTH_LONG).show();
        });
        
        new Thread(() -> {
            try {
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(1000);
                    if (isConnectedToTargetHotspot()) {
                        String serverIp = detectServerIp();
                        if (serverIp != null && isServerReachable(serverIp, 3000)) {
                            runOnUiThread(() -> {
                                updateStatus("检测到热点连接成功: " + serverIp);
                                etServerIp.setText(serverIp);
                                Toast.makeText(this, "热点连接成功！", Toast.LENGTH_SHORT).show();
                            });
                            return;
                        }
                    }
                }
                
                runOnUiThread(() -> updateStatus("未检测到热点连接，请确认已连接"));
                
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> updateStatus("连接检测失败: " + e.getMessage()));
            }
        }).start();
        
        return false;
    }

    /**
     * getSSID wraps names in double quotes, so they are stripped before the exact, case-sensitive
     * comparison with DEFAULT_SSID. Any failure counts as not connected.
     */
    private boolean isConnectedToTargetHotspot() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String currentSSID = wifiInfo.getSSID();
                    if (currentSSID != null) {
                        String cleanSSID = currentSSID.replace("\"", "");
                        return DEFAULT_SSID.equals(cleanSSID);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unknown keys fall to the default introduction text; this includes start and
     * connection_failed, which other methods pass.
     */
    private void updateStepsHint(String state) {
        runOnUiThread(() -> {
            String hint;
            switch (state) {
                case "quick_receive_start":
                    hint = "🔄 正在自动创建热点... 请稍候";
                    break;
                case "quick_receive_ready":
                    hint = "✅ 接收就绪！请告知发送方连接热点: " + DEFAULT_SSID;
                    break;
                case "manual_hotspot":
                    hint = "📱 请手动开启热点：设置 → 热点 → SSID: " + DEFAULT_SSID;
                    break;
                case "quick_send_start":
                    hint = "🔍 正在自动扫描热点... 请稍候";
                    break;
                case "quick_send_ready":
                    hint = "✅ 已连接热点！请选择要发送的文件";
                    break;
                case "manual_connect":
                    hint = "📶 请手动连接热点：设置 → WiFi → " + DEFAULT_SSID;
                    break;
                case "receiving":
                    hint = "📥 正在接收文件... 请保持连接";
                    break;
                case "sending":
                    hint = "📤 正在发送文件... 请保持连接";
                    break;
                case "completed":
                    hint = "🎉 传输完成！可以重新开始下一次传输";
                    break;
                default:
                    hint = "📱 简化模式：点击'一键接收'或'一键发送'即可开始传输";
                    break;
            }
            tvSteps.setText(hint);
        });
    }

    // IP管理方法
    private String getOptimalServerIp() {
        // Manual mode returns the trimmed text, or null when it is empty, which sendSelectedFile
        // reports. The text is not checked for format.
        if (!autoIpMode) {
            String manualIp = etServerIp.getText().toString().trim();
            return manualIp.isEmpty() ? null : manualIp;
        }
        
        // In auto mode the field mirrors the address that will be used. The update is posted to
        // the UI thread because this call may come from a worker.
        String detectedIp = detectServerIp();
        if (detectedIp != null) {
            runOnUiThread(() -> etServerIp.setText(detectedIp));
            return detectedIp;
        }
        
        // Reached only when detectServerIp returns null, which means there is no active network,
        // no capabilities, or a call threw.
        runOnUiThread(() -> etServerIp.setText(DEFAULT_HOTSPOT_IP));
        return DEFAULT_HOTSPOT_IP;
    }

    /**
     * Uses the Wi-Fi gateway to guess where the receiver is. Returns the default address when
     * inspection gives nothing, and null only on the early exits or an exception.
     */
    private String detectServerIp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            
            if (activeNetwork == null) return null;
            
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return null;
            
            // If the active network is not Wi-Fi, inspection is skipped and the default address is
            // returned.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                String gatewayIp = getWifiGatewayIp();
                
                // A gateway inside this hard-coded prefix is taken as the server without probing.
                if (gatewayIp != null && gatewayIp.startsWith("192.168.43.")) {
                    return gatewayIp;
                } else if (gatewayIp != null && gatewayIp.startsWith("192.168.")) {
                    // Any other 192.168 gateway triggers a short probe scan of the same /24. If
                    // nothing answers, detection falls through to the default address rather than
                    // the gateway.
                    String scannedIp = scanForServer(gatewayIp);
                    if (scannedIp != null) return scannedIp;
                }
            }
            
            // Also returned when the gateway is unknown or outside 192.168, so callers get a
            // non-null address unless something threw.
            return DEFAULT_HOTSPOT_IP;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The DHCP gateway int uses the same low-byte-first order as WifiInfo addresses. A value of 0
     * means there is no gateway and yields null.
     */
    private String getWifiGatewayIp() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                    int gateway = dhcpInfo.gateway;
                    return String.format("%d.%d.%d.%d",
                            (gateway & 0xff),
                            (gateway >> 8 & 0xff),
                            (gateway >> 16 & 0xff),
                            (gateway >> 24 & 0xff));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String scanForServer(String baseIp) {
        try {
            // Probes hosts .1 and .100 to .105 of the gateway's /24 on PREFERRED_PORTS[0], 1 s
            // each, so at most about 7 s. An address that does not split into four parts gives
            // null.
            String[] parts = baseIp.split("\\.");
            if (parts.length != 4) return null;
            
            String subnet = parts[0] + "." + parts[1] + "." + parts[2] + ".";
            int[] commonIps = {1, 100, 101, 102, 103, 104, 105};
            
            for (int lastOctet : commonIps) {
                String testIp = subnet + lastOctet;
                if (isServerReachable(testIp, 1000)) {
                    return testIp;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isServerReachable(String ip, int timeout) {
        // Single-port check used by every address scan; like the three-argument version, it makes
        // the connect-and-close probes that the receiver skips.
        return isServerReachable(ip, PREFERRED_PORTS[0], timeout);
    }

    /**
     * Tries four stages in order and returns the first connected socket. First discoverServer on
     * the target; then the preferred ports on the target with 2 s connect timeouts; then the
     * preferred ports on FALLBACK_IP, but only when the target is the default address; then a scan
     * of the gateway's subnet. A null result means every stage failed and the troubleshooting
     * toast has been shown.
     */
    private Socket connectToServerWithRetry(String targetIp) {
        runOnUiThread(() -> {
            updateStatus("🔍 智能连接服务端: " + targetIp);
        });
        
        // Requires the active network to be Wi-Fi; otherwise no probing is attempted.
        if (!isNetworkConnected()) {
            runOnUiThread(() -> {
                updateStatus("网络未连接，请检查WiFi连接");
                Toast.makeText(this, "请先连接到热点: " + DEFAULT_SSID, Toast.LENGTH_LONG).show();
            });
            return null;
        }
        
        runOnUiThread(() -> updateStatus("📡 网络已连接，智能发现服务端..."));
        
        ServerInfo smartServer = discoverServer(targetIp);
        if (smartServer != null) {
            try {
                runOnUiThread(() -> updateStatus("🎯 发现服务端: " + smartServer + "，正在连接..."));
                
                Socket socket = new Socket();
                // setSoTimeout limits blocking reads, not writes. The 3 s passed to connect is the
                // connection timeout.
                socket.setSoTimeout(5000);
                socket.connect(new java.net.InetSocketAddress(smartServer.ip, smartServer.port), 3000);
                
                runOnUiThread(() -> {
                    updateStatus("✅ 智能连接成功：" + smartServer);
                    updateServerInfo(smartServer.ip, smartServer.port, "connected");
                    Toast.makeText(this, "✅ 已连接到 " + smartServer, Toast.LENGTH_SHORT).show();
                });
                
                return socket;
                
            } catch (Exception e) {
                runOnUiThread(() -> updateStatus("❌ 连接失败: " + e.getMessage()));
            }
        }
        
        runOnUiThread(() -> updateStatus("🔄 智能发现失败，使用传统扫描..."));
        // Reached when discovery finds nothing or its connect fails. This stage connects directly
        // on each preferred port, so no empty probe connection is made first.
        for (int port : PREFERRED_PORTS) {
            try {
                // updateStatus already posts to the UI thread, so it is called directly here.
                updateStatus("🔄 尝试连接 " + targetIp + ":" + port + "...");
                Socket socket = new Socket();
                socket.setSoTimeout(3000);
                socket.connect(new java.net.InetSocketAddress(targetIp, port), 2000);
                
                runOnUiThread(() -> {
                    updateStatus("✅ 连接成功：" + targetIp + ":" + port);
                    updateServerInfo(targetIp, port, "connected");
                    Toast.makeText(this, "已连接到 " + targetIp + ":" + port, Toast.LENGTH_SHORT).show();
                });
                return socket;
            } catch (Exception e) {
                continue;
            }
        }
        
        // Compared by string equality, so the backup stage runs only when the target is exactly
        // the current default address.
        if (targetIp.equals(DEFAULT_HOTSPOT_IP)) {
            runOnUiThread(() -> updateStatus("主IP失败，尝试备用IP: " + FALLBACK_IP));
            for (int port : PREFERRED_PORTS) {
                try {
                    updateStatus("尝试备用地址 " + FALLBACK_IP + ":" + port + "...");
                    Socket socket = new Socket();
                    socket.setSoTimeout(5000);
                    socket.connect(new java.net.InetSocketAddress(FALLBACK_IP, port), 5000);
                    
                    runOnUiThread(() -> {
                        updateStatus("✅ 备用连接成功：" + FALLBACK_IP + ":" + port);
                        updateServerInfo(FALLBACK_IP, port, "connected");
                        etServerIp.setText(FALLBACK_IP);
                        Toast.makeText(this, "已连接到备用地址: " + FALLBACK_IP + ":" + port, Toast.LENGTH_SHORT).show();
                    });
                    return socket;
                } catch (Exception e) {
                    runOnUiThread(() -> updateStatus("❌ " + FALLBACK_IP + ":" + port + " 连接失败: " + e.getMessage()));
                    continue;
                }
            }
        }
        
        runOnUiThread(() -> updateStatus("正在扫描网段寻找服务端..."));
        // scanNetworkForServer checks the gateway and common host numbers on PREFERRED_PORTS[0];
        // the address it finds is then tried on every preferred port.
        String foundIp = scanNetworkForServer();
        if (foundIp != null) {
            runOnUiThread(() -> updateStatus("发现服务端: " + foundIp + "，尝试连接..."));
            
            for (int port : PREFERRED_PORTS) {
                try {
                    Socket socket = new Socket();
                    socket.setSoTimeout(5000);
                    socket.connect(new java.net.InetSocketAddress(foundIp, port), 5000);
                    
                    runOnUiThread(() -> {
                        updateStatus("✅ 扫描连接成功：" + foundIp + ":" + port);
                        updateServerInfo(foundIp, port, "connected");
                        etServerIp.setText(foundIp);
                        Toast.makeText(this, "已连接到扫描发现的服务端: " + foundIp + ":" + port, 
                                     Toast.LENGTH_SHORT).show();
                    });
                    return socket;
                } catch (Exception e) {
                    continue;
                }
            }
        }
        
        // showConnectionTroubleshooting shows a toast and changes views, so it is kept inside this
        // UI-thread block.
        runOnUiThread(() -> {
            updateStatus("❌ 无法连接到任何服务端");
            clearServerInfo();
            showConnectionTroubleshooting();
        });
        return null;
    }

    /**
     * True only when an active network exists, reports capabilities and uses Wi-Fi transport; an
     * active mobile-data network counts as not connected.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                    if (caps != null) {
                        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Probes the gateway first with 2 s, then up to ten of the listed host numbers at 1 s each,
     * skipping the gateway's own number. A silent subnet therefore costs up to about 12 s.
     */
    private String scanNetworkForServer() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                    int gateway = dhcpInfo.gateway;
                    
                    String gatewayIp = String.format("%d.%d.%d.%d",
                            (gateway & 0xff),
                            (gateway >> 8 & 0xff),
                            (gateway >> 16 & 0xff),
                            (gateway >> 24 & 0xff));
                    
                    runOnUiThread(() -> updateStatus("网关IP: " + gatewayIp + "，扫描同网段..."));
                    
                    if (isServerReachable(gatewayIp, 2000)) {
                        return gatewayIp;
                    }
                    
                    String[] parts = gatewayIp.split("\\.");
                    if (parts.length == 4) {
                        String subnet = parts[0] + "." + parts[1] + "." + parts[2] + ".";
                        
                        int[] commonIps = {1, 100, 101, 102, 103, 104, 105, 110, 111, 200, 254};
                        
                        for (int lastOctet : commonIps) {
                            String testIp = subnet + lastOctet;
                            // Skips the gateway so it is not probed twice.
                            if (testIp.equals(gatewayIp)) continue;
                            
                            if (isServerReachable(testIp, 1000)) {
                                return testIp;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Must run on the UI thread because it shows a toast directly. It also switches to manual
     * address mode, so the next send uses the typed address instead of detection.
     */
    private void showConnectionTroubleshooting() {
        Toast.makeText(this, 
            "连接失败故障排除：\n\n" +
            "1. 确认接收方已点击'📥 一键接收'\n" +
            "2. 确认两台设备连接同一WiFi/热点\n" +
            "3. 当前热点名称: " + DEFAULT_SSID + "\n" +
            "4. 当前热点密码: " + DEFAULT_PASSWORD + "\n\n" +
            "请检查以上步骤后重试", 
            Toast.LENGTH_LONG).show();
        
        runOnUiThread(() -> {
            // connection_failed has no case in updateStepsHint, so the default hint appears.
            updateStepsHint("connection_failed");
            autoIpMode = false;
            updateIpModeUI();
        });
    }

    // 连接诊断功能
    private void startConnectionDiagnosis() {
        // Builds a text report step by step on a worker, posting each stage to the status line,
        // and shows the report in a dialog at the end.
        new Thread(() -> {
            try {
                runOnUiThread(() -> {
                    updateStatus("🔍 开始连接诊断...");
                    Toast.makeText(this, "正在进行连接诊断，请稍候...", Toast.LENGTH_SHORT).show();
                });

                StringBuilder diagnosis = new StringBuilder();
                diagnosis.append("📋 连接诊断报告：\n\n");

                runOnUiThread(() -> updateStatus("🔍 检查WiFi连接状态..."));
                boolean isWifiConnected = isNetworkConnected();
                diagnosis.append("1️⃣ WiFi连接: ").append(isWifiConnected ? "✅ 已连接" : "❌ 未连接").append("\n");

                if (isWifiConnected) {
                    runOnUiThread(() -> updateStatus("🔍 获取网络信息..."));
                    String ssid = getCurrentWifiSSID();
                    String gatewayIp = getWifiGatewayIp();
                    
                    diagnosis.append("2️⃣ 当前网络: ").append(ssid != null ? ssid : "未知").append("\n");
                    diagnosis.append("3️⃣ 网关IP: ").append(gatewayIp != null ? gatewayIp : "未知").append("\n");
                    
                    boolean isTargetHotspot = isConnectedToTargetHotspot();
                    diagnosis.append("4️⃣ 目标热点(").append(DEFAULT_SSID).append("): ")
                            .append(isTargetHotspot ? "✅ 已连接" : "❌ 未连接").append("\n");

                    runOnUiThread(() -> updateStatus("🔍 测试服务端连接..."));
                    
                    // When the gateway is known it is tested first. Each address is checked only
                    // on PREFERRED_PORTS[0] with a 2 s timeout, so a receiver on another port
                    // shows as unreachable.
                    String[] testIps = {DEFAULT_HOTSPOT_IP, FALLBACK_IP};
                    if (gatewayIp != null) {
                        testIps = new String[]{gatewayIp, DEFAULT_HOTSPOT_IP, FALLBACK_IP};
                    }

                    diagnosis.append("\n🔌 端口测试结果:\n");
                    boolean foundServer = false;
                    for (String testIp : testIps) {
                        if (testIp != null) {
                            runOnUiThread(() -> updateStatus("🔍 测试 " + testIp + "..."));
                            boolean reachable = isServerReachable(testIp, 2000);
                            diagnosis.append("   📍 ").append(testIp).append(": ")
                                    .append(reachable ? "✅ 可达" : "❌ 不可达").append("\n");
                            if (reachable) {
                                foundServer = true;
                            }
                        }
                    }

                    diagnosis.append("\n💡 建议操作:\n");
                    // Advice follows the first failed check: wrong network first, then a missing
                    // server, otherwise a ready message.
                    if (!isTargetHotspot) {
                        diagnosis.append("• 请连接到热点: ").append(DEFAULT_SSID).append("\n");
                        diagnosis.append("• 热点密码: ").append(DEFAULT_PASSWORD).append("\n");
                    } else if (!foundServer) {
                        diagnosis.append("• 确认接收方已点击'📥 一键接收'\n");
                        diagnosis.append("• 确认接收方设备正常工作\n");
                        diagnosis.append("• 尝试重启热点或重新连接\n");
                    } else {
                        diagnosis.append("• ✅ 网络连接正常，可以尝试发送文件\n");
                    }
                } else {
                    diagnosis.append("\n💡 建议操作:\n");
                    diagnosis.append("• 请先连接WiFi网络\n");
                    diagnosis.append("• 或连接到热点: ").append(DEFAULT_SSID).append("\n");
                }

                final String finalDiagnosis = diagnosis.toString();
                runOnUiThread(() -> {
                    updateStatus("🔍 诊断完成");
                    
                    // The dialog is built on the UI thread, and its neutral button starts a fresh
                    // diagnosis thread.
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("🔍 连接诊断报告")
                            .setMessage(finalDiagnosis)
                            .setPositiveButton("确定", null)
                            .setNeutralButton("重新诊断", (dialog, which) -> startConnectionDiagnosis())
                            .show();
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    updateStatus("诊断过程出错: " + e.getMessage());
                    Toast.makeText(this, "诊断失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // 获取当前WiFi SSID
    private String getCurrentWifiSSID() {
        // Returns the SSID with its surrounding quotes removed, or null when the Wi-Fi service,
        // the connection info or the name is missing, or when a call throws.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        return ssid.replace("\"", "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 切换IP模式
    private void toggleIpMode() {
        // The mode flips first so that updateIpModeUI enables or disables the field to match.
        autoIpMode = !autoIpMode;
        updateIpModeUI();
        
        if (autoIpMode) {
            Toast.makeText(this, "已切换到自动IP模式", Toast.LENGTH_SHORT).show();
            // Detection may probe addresses, so it runs on a worker. The field is then filled with
            // the detected address, or with the default one.
            new Thread(() -> {
                updateStatus("正在检测IP地址...");
                String detectedIp = detectServerIp();
                if (detectedIp != null) {
                    runOnUiThread(() -> {
                        etServerIp.setText(detectedIp);
                        updateStatus("检测到IP: " + detectedIp);
                        Toast.makeText(this, "检测到IP: " + detectedIp, Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        etServerIp.setText(DEFAULT_HOTSPOT_IP);
                        updateStatus("使用默认IP: " + DEFAULT_HOTSPOT_IP);
                    });
                }
            }).start();
        } else {
            // Manual mode keeps the field's current text as the starting value for the user to
            // edit.
            Toast.makeText(this, "已切换到手动IP模式", Toast.LENGTH_SHORT).show();
            updateStatus("请手动输入IP地址");
        }
    }

    /**
     * Touches views directly, so callers must be on the UI thread; this is why
     * showConnectionTroubleshooting calls it inside runOnUiThread.
     */
    private void updateIpModeUI() {
        if (autoIpMode) {
            etServerIp.setEnabled(false);
            etServerIp.setHint("自动检测IP地址");
            btnToggleIpMode.setText("🔄 自动");
            btnToggleIpMode.setBackgroundColor(0xFF4CAF50);
        } else {
            etServerIp.setEnabled(true);
            etServerIp.setHint("手动输入IP地址 (如: 192.168.43.1)");
            btnToggleIpMode.setText("✏️ 手动");
            btnToggleIpMode.setBackgroundColor(0xFF2196F3);
        }
    }
}
