/*
 * Runs the sending side of a Wi-Fi hotspot file transfer: it joins the receiver's hotspot, probes
 * a list of TCP ports on a target address to find a listening server, lets the user pick a file
 * through the system chooser, and streams that file over a socket. Button clicks start each stage.
 * Discovery and sending run on plain background threads and push every view change back through
 * runOnUiThread. onActivityResult stores the picked file's URI, name and size in fields, and the
 * sending thread reads them later. On the wire, an 8-byte big-endian length header comes before
 * the file body.
 */
package com.jalbedor.transfer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jalbedor.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static com.jalbedor.transfer.HotspotTransferActivity.DEFAULT_HOTSPOT_IP;

/**
 * File selection is enabled only after a hotspot connection or a successful discovery, and sending
 * only after a file's metadata has been read, so the buttons set the order: connect, select, send.
 */
public class SenderActivity extends AppCompatActivity {
    
    /**
     * Tags the permission request so that onRequestPermissionsResult acts only on its own result.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1002;
    
    // 文件选择相关
    private static final int FILE_SELECT_CODE = 1003;
    
    // 服务端口
    private static final int[] PREFERRED_PORTS = {8889, 8890, 8891, 8888, 8080, 9999, 7777, 6666, 5555};
    
    /**
     * The network name and passphrase are shown in the connection info panel and passed to the
     * WifiNetworkSpecifier on Android 10 and later.
     */
    private static final String DEFAULT_SSID = "11111111";
    private static final String DEFAULT_PASSWORD = "12345678";
    
    /**
     * Chunk size for copying the file to the socket. Progress is reported once per chunk, so a
     * 1,048,576-byte file triggers at least 128 updates.
     */
    private static final int BUFFER_SIZE = 8192;

    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvConnectionInfo;
    private TextView tvServerInfo;
    private TextView tvSpeed;
    private TextView tvSteps;
    private TextView tvSelectedFile;
    private Button btnConnectHotspot;
    private Button btnSelectFile;
    private Button btnSendFile;
    private Button btnAutoConnect;
    private EditText etServerIp;
    private ProgressBar progressBar;

    /**
     * Obtained in initWifi during onCreate, before any button can be clicked. It is used to
     * request the hotspot network and to bind the process to it.
     */
    private ConnectivityManager connectivityManager;
    private boolean isConnected = false;
    
    // 选择的文件信息
    private Uri selectedFileUri;
    /**
     * Filled from the content provider's DISPLAY_NAME and SIZE columns in onActivityResult. The
     * size becomes the length header sent before the file body.
     */
    private String selectedFileName;
    private long selectedFileSize;
    
    // 速度统计
    private long startTime;
    /**
     * Written by the sending thread and read by updateProgress on the UI thread. startTime is
     * reset at the start of each transfer, so the speed shown covers one transfer only.
     */
    private long totalBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender);

        // initViews must run first because showInitialInstructions writes to tvSteps and
        // tvConnectionInfo. The permission check runs before any user action.
        initViews();
        initWifi();
        checkPermissions();
        showInitialInstructions();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvStatus = findViewById(R.id.tv_status);
        tvConnectionInfo = findViewById(R.id.tv_connection_info);
        tvServerInfo = findViewById(R.id.tv_server_info);
        tvSpeed = findViewById(R.id.tv_speed);
        tvSteps = findViewById(R.id.tv_steps);
        tvSelectedFile = findViewById(R.id.tv_selected_file);
        etServerIp = findViewById(R.id.et_server_ip);
        btnConnectHotspot = findViewById(R.id.btn_connect_hotspot);
        btnSelectFile = findViewById(R.id.btn_select_file);
        btnSendFile = findViewById(R.id.btn_send_file);
        btnAutoConnect = findViewById(R.id.btn_auto_connect);
        progressBar = findViewById(R.id.progress_bar);

        // Each button maps to one stage. The lambdas run on the UI thread: connectToHotspot relies
        // on an asynchronous network request, and the auto-connect and send handlers start their
        // own threads.
        btnConnectHotspot.setOnClickListener(v -> connectToHotspot());
        btnSelectFile.setOnClickListener(v -> selectFile());
        btnSendFile.setOnClickListener(v -> sendSelectedFile());
        btnAutoConnect.setOnClickListener(v -> autoConnectAndSend());
        
        // 设置默认IP
        etServerIp.setText(DEFAULT_HOTSPOT_IP);
        
        // 初始化按钮状态
        btnSelectFile.setEnabled(false);
        btnSendFile.setEnabled(false);
        
        // 初始化服务端信息显示
        updateServerInfo("", 0, "disconnected");
    }

    private void initWifi() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void checkPermissions() {
        // Collects only the permissions not yet granted and asks for them in one dialog. If all
        // are already granted, no request is made and onRequestPermissionsResult is not called for
        // this code.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, 
                missingPermissions.toArray(new String[0]), 
                PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showInitialInstructions() {
        tvSteps.setText("📋 发送方操作步骤：\n\n1️⃣ 确认接收方已开启热点\n2️⃣ 点击「连接热点」或「智能连接」\n3️⃣ 选择要发送的文件\n4️⃣ 点击「发送文件」开始传输");
        
        // 更新热点连接信息显示
        tvConnectionInfo.setText("📱 热点连接信息：\n热点名称：" + DEFAULT_SSID + "\n热点密码：" + DEFAULT_PASSWORD + "\n服务端IP：" + DEFAULT_HOTSPOT_IP);
    }

    private void connectToHotspot() {
        updateStatus("🔄 正在连接热点: " + DEFAULT_SSID + "...");
        tvSteps.setText("📋 当前步骤：\n\n⏳ 1️⃣ 正在连接热点...\n⏳ 2️⃣ 等待连接成功\n⏳ 3️⃣ 选择文件\n⏳ 4️⃣ 发送文件");

        // On Android 10 and later the app asks the system for a network that matches the SSID and
        // WPA2 passphrase. Below that level it does not join by itself and only tells the user to
        // join manually.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用新的网络请求API
            android.net.wifi.WifiNetworkSpecifier specifier = new android.net.wifi.WifiNetworkSpecifier.Builder()
                    .setSsid(DEFAULT_SSID)
                    .setWpa2Passphrase(DEFAULT_PASSWORD)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            // Network callbacks arrive off the main thread, so every view update here is wrapped
            // in runOnUiThread.
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Binding the process makes the sockets this app opens afterwards, including
                    // discovery probes and the transfer socket, go over the hotspot rather than
                    // another default network.
                    connectivityManager.bindProcessToNetwork(network);
                    runOnUiThread(() -> {
                        updateStatus("✅ 已连接到热点: " + DEFAULT_SSID);
                        updateServerInfo(DEFAULT_HOTSPOT_IP, 0, "disconnected");
                        // Joining the hotspot enables file selection but not sending, and it
                        // records no server. The port shows as 0 until discovery runs at send
                        // time.
                        isConnected = false;
                        btnSelectFile.setEnabled(true);
                        tvSteps.setText("📋 当前步骤：\n\n✅ 1️⃣ 已连接热点\n⏳ 2️⃣ 请选择要发送的文件\n⏳ 3️⃣ 点击发送文件\n⏳ 4️⃣ 等待传输完成");
                        Toast.makeText(SenderActivity.this, "✅ 热点连接成功", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    runOnUiThread(() -> {
                        updateStatus("❌ 连接失败");
                        Toast.makeText(SenderActivity.this, "❌ 连接失败，请检查热点是否已开启", Toast.LENGTH_LONG).show();
                    });
                }
            };

            connectivityManager.requestNetwork(request, networkCallback);
        } else {
            // 老版本Android需要手动连接
            updateStatus("请手动连接到热点: " + DEFAULT_SSID);
            Toast.makeText(this, "请在系统设置中手动连接到热点: " + DEFAULT_SSID, Toast.LENGTH_LONG).show();
        }
    }

    private void autoConnectAndSend() {
        updateStatus("🤖 智能连接模式启动...");
        tvSteps.setText("📋 智能连接步骤：\n\n⏳ 1️⃣ 智能扫描热点...\n⏳ 2️⃣ 自动连接服务端\n⏳ 3️⃣ 选择文件\n⏳ 4️⃣ 开始传输");
        
        // Discovery blocks on socket connects for several seconds, so it runs on a new thread and
        // not on the UI thread.
        new Thread(() -> {
            // 使用输入的IP，为空时使用默认热点IP
            String serverIp = etServerIp.getText().toString().trim();
            // An empty field falls back to the default hotspot address, so some address is always
            // probed.
            if (serverIp.isEmpty()) serverIp = DEFAULT_HOTSPOT_IP;
            
            final String targetIp = serverIp;
            // The discovered port is shown but not stored. Sending later runs discovery again,
            // starting from the address field.
            ServerInfo serverInfo = discoverServer(targetIp);
            
            if (serverInfo != null) {
                runOnUiThread(() -> {
                    updateStatus("✅ 智能发现服务端: " + serverInfo.toString());
                    updateServerInfo(serverInfo.ip, serverInfo.port, "discovered");
                    isConnected = false;
                    btnSelectFile.setEnabled(true);
                    tvSteps.setText("📋 当前步骤：\n\n✅ 1️⃣ 智能发现成功\n🔍 2️⃣ 已发现服务端\n⏳ 3️⃣ 请选择要发送的文件\n⏳ 4️⃣ 点击发送文件");
                    Toast.makeText(this, "✅ 发现服务端: " + serverInfo.toString(), Toast.LENGTH_SHORT).show();
                    // After a successful discovery the chooser opens right away. The transfer
                    // itself still waits for the send button.
                    selectFile(); // 自动打开文件选择
                });
            } else {
                runOnUiThread(() -> {
                    updateStatus("❌ 智能发现失败，请手动连接");
                    Toast.makeText(this, "❌ 未发现服务端，请确认接收方已启动", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
    
    // 智能服务端发现
    private ServerInfo discoverServer(String targetIp) {
        // Probes ports in list order and returns the first one that accepts a TCP connection, so
        // earlier entries win when several are open. The preferred list gets 1000 ms per connect
        // and the common list 500 ms. When every probe times out, the scan takes about 9 × 1000 +
        // 7 × 500 = 12,500 ms before returning null. Each successful probe opens and closes a real
        // connection on the receiver.
        runOnUiThread(() -> updateStatus("🔍 智能扫描服务端..."));
        
        // 首先尝试目标IP的热门端口
        for (int port : PREFERRED_PORTS) {
            if (isServerReachable(targetIp, port, 1000)) {
                return new ServerInfo(targetIp, port);
            }
        }
        
        // 如果热门端口失败，尝试常用端口
        int[] commonPorts = {8000, 8001, 8002, 8080, 8888, 9000, 9999};
        // 8080, 8888 and 9999 are in both lists, so when the first pass fails they are tried a
        // second time with the shorter timeout.
        for (int port : commonPorts) {
            if (isServerReachable(targetIp, port, 500)) {
                return new ServerInfo(targetIp, port);
            }
        }
        
        // Null means no port on this address answered, and both callers treat it as "no server
        // found".
        return null;
    }
    
    // 检查服务端是否可达
    private boolean isServerReachable(String ip, int port, int timeout) {
        // Reachable means only that a TCP handshake completed within the timeout. Any exception,
        // whether refusal, timeout or an unresolvable host, yields false. Nothing is sent on the
        // probe connection.
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), timeout);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 文件选择方法
    private void selectFile() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to items that can be opened
        // as a stream, which sendFileToServer needs for openInputStream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // 选择所有类型文件
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        try {
            // The chosen URI comes back through onActivityResult under FILE_SELECT_CODE.
            startActivityForResult(Intent.createChooser(intent, "选择要发送的文件"), FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled picks and results without a URI are ignored, and any earlier selection stays
        // in place.
        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The URI is stored before its metadata is read, so it stays set even if the query
            // below fails.
            selectedFileUri = data.getData();
            Cursor cursor = null;
            
            try {
                // 获取文件信息
                String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE
                };
                
                cursor = getContentResolver().query(selectedFileUri, projection, null, null, null);
                // Only the first row is read. A missing cursor or an empty result leaves the send
                // button in its current state and shows an error toast.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    
                    selectedFileName = cursor.getString(nameIndex);
                    selectedFileSize = cursor.getLong(sizeIndex);
                    
                    cursor.close();
                    
                    // 更新UI
                    tvSelectedFile.setText("📁 已选择: " + selectedFileName + " (" + formatFileSize(selectedFileSize) + ")");
                    // Sending becomes possible only once the name and size are known, because the
                    // size is needed for the length header.
                    btnSendFile.setEnabled(true);
                    tvSteps.setText("📋 当前步骤：\n\n✅ 1️⃣ 已连接热点/服务端\n✅ 2️⃣ 已选择文件\n⏳ 3️⃣ 点击「发送文件」开始传输\n⏳ 4️⃣ 等待传输完成\n\n📁 选择的文件：\n文件名：" + selectedFileName + "\n大小：" + formatFileSize(selectedFileSize));
                    
                    Toast.makeText(this, "✅ 文件已选择", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "❌ 无法获取文件信息", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "❌ 文件选择失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    // 发送选择的文件
    private void sendSelectedFile() {
        // Stops a send when nothing has been selected. In that state the button is normally
        // disabled.
        if (selectedFileUri == null) {
            Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The address is read on the UI thread at click time and handed to the worker as a final
        // copy, because the lambda needs an effectively final variable.
        String serverIp = etServerIp.getText().toString().trim();
        if (serverIp.isEmpty()) serverIp = DEFAULT_HOTSPOT_IP;
        
        updateStatus("🚀 开始发送文件: " + selectedFileName);
        tvSteps.setText("📋 当前步骤：\n\n🔄 1️⃣ 正在连接服务端...\n✅ 2️⃣ 已选择文件\n⏳ 3️⃣ 等待连接成功\n⏳ 4️⃣ 开始文件传输");
        
        final String finalServerIp = serverIp;
        new Thread(() -> {
            sendFileToServer(finalServerIp);
        }).start();
    }

    // 发送文件到服务端
    private void sendFileToServer(String serverIp) {
        // Runs on the worker thread started by sendSelectedFile and blocks through discovery, the
        // connect and the whole copy.
        InputStream inputStream = null;
        Socket socket = null;
        try {
            updateStatus("🔍 连接到服务端 " + serverIp + "...");
            
            // connectToServerWithRetry returns null when no port answers or the final connect
            // fails. Turning null into an exception sends control to the single failure path
            // below.
            socket = connectToServerWithRetry(serverIp);
            if (socket == null) {
                throw new Exception("无法连接到服务端");
            }
            
            updateStatus("📤 开始发送文件: " + selectedFileName);
            
            // 初始化速度统计
            startTime = System.currentTimeMillis();
            // Timing starts after the connection is made, so discovery time is not counted in the
            // speed.
            totalBytes = 0;
            
            OutputStream outputStream = socket.getOutputStream();
            inputStream = getContentResolver().openInputStream(selectedFileUri);
            
            if (inputStream == null) {
                throw new Exception("无法打开文件");
            }
            
            // 发送文件大小信息（8字节long型）
            long fileSize = selectedFileSize;
            // Writes the size as 8 bytes, most significant first; write(int) keeps only the low 8
            // bits of each shifted value. For a 300-byte file (0x12C) the header is 00 00 00 00 00
            // 00 01 2C. The value comes from the content provider, while the body below is however
            // many bytes the stream yields.
            outputStream.write((int)(fileSize >> 56));
            outputStream.write((int)(fileSize >> 48));
            outputStream.write((int)(fileSize >> 40));
            outputStream.write((int)(fileSize >> 32));
            outputStream.write((int)(fileSize >> 24));
            outputStream.write((int)(fileSize >> 16));
            outputStream.write((int)(fileSize >> 8));
            outputStream.write((int)fileSize);
            
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            
            // read returns -1 only at end of stream. Each chunk is written in full before the byte
            // count and progress are updated.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                
                // 更新进度条和速度
                updateProgress(totalBytes, selectedFileSize);
            }
            
            outputStream.close();
            socket.close();
            
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Average speed over the whole copy in MB/s, where 1 MB is 1024 × 1024 bytes. For
            // example, 10,485,760 bytes in 2000 ms gives 10 / 2.0 = 5.00 MB/s.
            double transferSpeed = totalBytes / 1024.0 / 1024.0 / (elapsedTime / 1000.0);
            
            // After success the server panel goes back to the disconnected look, ready for another
            // transfer.
            runOnUiThread(() -> {
                updateStatus("✅ 发送完成！");
                updateSpeed(String.format("传输速度: %.2f MB/s", transferSpeed));
                clearServerInfo();
                tvSteps.setText("📋 传输完成：\n\n✅ 文件发送成功\n📊 传输速度：" + String.format("%.2f MB/s", transferSpeed) + 
                              "\n📦 文件大小：" + formatFileSize(totalBytes) + 
                              "\n⏱️ 传输时间：" + (elapsedTime/1000.0) + " 秒\n\n🎉 传输完成，可以开始下一次传输");
                Toast.makeText(this, "🎉 传输完成！速度: " + String.format("%.2f MB/s", transferSpeed), Toast.LENGTH_LONG).show();
            });
            
        } catch (Exception e) {
            // Every failure ends here, including a failed connect, an unopenable file and a broken
            // write, and its message is shown in the status line and in a toast.
            e.printStackTrace();
            runOnUiThread(() -> {
                updateStatus("❌ 发送失败: " + e.getMessage());
                Toast.makeText(this, "❌ 发送失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            });
        } finally {
            // The input stream and the socket are closed on success and on every exception path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // 带重试的服务端连接
    private Socket connectToServerWithRetry(String serverIp) {
        // 首先尝试当前IP
        runOnUiThread(() -> updateStatus("🔍 重新扫描服务端..."));
        // Discovery runs again even if auto-connect already found a port, because that result is
        // not kept. The transfer socket then opens a fresh connection to the port found here.
        ServerInfo discoveredServer = discoverServer(serverIp);
        
        if (discoveredServer != null) {
            try {
                runOnUiThread(() -> {
                    updateStatus("🎯 连接到发现的服务端: " + discoveredServer.toString());
                    updateServerInfo(discoveredServer.ip, discoveredServer.port, "connecting");
                });
                Socket socket = new Socket();
                socket.setSoTimeout(5000);
                // Discovery has just connected to this port; the receiver skips those probe
                // connections and takes this one. A 3000 ms connect timeout applies.
                socket.connect(new InetSocketAddress(discoveredServer.ip, discoveredServer.port), 3000);
                runOnUiThread(() -> {
                    updateStatus("✅ 连接成功：" + discoveredServer.toString());
                    updateServerInfo(discoveredServer.ip, discoveredServer.port, "connected");
                });
                return socket;
            } catch (Exception e) {
                runOnUiThread(() -> {
                    updateStatus("❌ 连接失败: " + e.getMessage());
                    updateServerInfo(discoveredServer.ip, discoveredServer.port, "failed");
                });
                // A failed final connect returns null without trying any other port.
                return null;
            }
        }
        
        // Reached only when discovery found nothing, so port 0 is shown.
        runOnUiThread(() -> updateStatus("❌ 未发现服务端，请确认接收方已启动"));
        runOnUiThread(() -> updateServerInfo(serverIp, 0, "failed"));
        return null;
    }
    
    // 更新状态
    private void updateStatus(String status) {
        // Posts to the UI thread itself, so worker threads can call it directly. When called on
        // the UI thread, runOnUiThread runs the update at once.
        runOnUiThread(() -> {
            tvStatus.setText(status);
        });
    }
    
    // 更新速度显示
    private void updateSpeed(String speed) {
        runOnUiThread(() -> {
            tvSpeed.setText(speed);
        });
    }
    
    // 更新服务端信息显示
    private void updateServerInfo(String ip, int port, String status) {
        // Maps a status keyword to text and colours. Unknown keywords fall back to the
        // disconnected look, and that look ignores ip and port.
        runOnUiThread(() -> {
            String displayText;
            switch (status) {
                case "disconnected":
                    displayText = "⚪ 服务端: 未连接";
                    tvServerInfo.setTextColor(0xFF757575); // 灰色
                    tvServerInfo.setBackgroundColor(0xFFF5F5F5); // 浅灰背景
                    break;
                case "discovered":
                    displayText = "🔍 已发现服务端: " + ip + ":" + port;
                    tvServerInfo.setTextColor(0xFFFF9800); // 橙色
                    tvServerInfo.setBackgroundColor(0xFFFFF3E0); // 浅橙背景
                    break;
                case "connecting":
                    displayText = "🔄 正在连接服务端: " + ip + ":" + port;
                    tvServerInfo.setTextColor(0xFF9C27B0); // 紫色
                    tvServerInfo.setBackgroundColor(0xFFF3E5F5); // 浅紫背景
                    break;
                case "connected":
                    displayText = "🔗 已连接服务端: " + ip + ":" + port;
                    tvServerInfo.setTextColor(0xFF2196F3); // 蓝色
                    tvServerInfo.setBackgroundColor(0xFFE3F2FD); // 浅蓝背景
                    break;
                case "failed":
                    displayText = "❌ 连接失败: " + ip + ":" + port;
                    tvServerInfo.setTextColor(0xFFF44336); // 红色
                    tvServerInfo.setBackgroundColor(0xFFFFEBEE); // 浅红背景
                    break;
                default:
                    displayText = "⚪ 服务端: 未连接";
                    tvServerInfo.setTextColor(0xFF757575);
                    tvServerInfo.setBackgroundColor(0xFFF5F5F5);
                    break;
            }
            tvServerInfo.setText(displayText);
        });
    }
    
    // 清空服务端信息显示
    private void clearServerInfo() {
        updateServerInfo("", 0, "disconnected");
    }

    // 更新进度条
    private void updateProgress(long current, long total) {
        // Called once per chunk from the worker. current and total are captured for each call, but
        // startTime is read only when the posted update runs.
        runOnUiThread(() -> {
            if (total > 0) {
                // Percent done by integer division: 4,096 of 8,192 bytes gives 409,600 / 8,192 =
                // 50. A total of 0 leaves the bar unchanged instead of dividing by zero.
                int progress = (int) (current * 100 / total);
                progressBar.setProgress(progress);
            }
            
            // 更新速度显示
            double currentMB = current / 1024.0 / 1024.0;
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Skipping a zero elapsed time avoids a division by zero on an early chunk. For
            // example, 3 MB after 1500 ms shows 3.00 / 1.5 = 2.00 MB/s.
            if (elapsedTime > 0) {
                double speed = currentMB / (elapsedTime / 1000.0);
                updateSpeed(String.format("已发送: %.2f MB - 速度: %.2f MB/s", currentMB, speed));
            }
        });
    }

    // 格式化文件大小
    private String formatFileSize(long bytes) {
        // Uses B below 1024, then KB, MB or GB in powers of 1024: 1,536 bytes gives 1.50 KB and
        // 5,242,880 gives 5.00 MB. The GB bound, 1024³ = 1,073,741,824, still fits in an int.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / 1024.0 / 1024.0);
        } else {
            return String.format("%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults array leaves allGranted true, so no warning appears.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // A denial only shows a warning. Nothing is disabled and the permissions are not
            // requested again.
            if (!allGranted) {
                Toast.makeText(this, "需要相关权限才能正常使用", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    // 服务端信息类
    private static class ServerInfo {
        /**
         * Immutable address and port pair produced by discovery. Its toString gives the ip:port
         * form used in status text and toasts.
         */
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
}
