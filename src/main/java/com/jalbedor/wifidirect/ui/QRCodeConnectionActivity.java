/*
 * Shows a QR code describing this device as a Wi-Fi Direct group owner so a receiver can connect
 * to it. onCreate starts and binds WifiDirectTransferService, binds the views, asks NearbyManager
 * to create a group, and draws a first code from the device name, an IP address, the service's
 * port and a fresh session id. NearbyManager callbacks update the hint and redraw the code once a
 * group exists. When this device joins as a client instead, they forward the connection details
 * and any selected_files extra to FileSelectionActivity. onDestroy unbinds the service and
 * unregisters NearbyManager only when no connection is active.
 */
package com.jalbedor.wifidirect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;
import com.jalbedor.wifidirect.core.NearbyManager;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.utils.NetworkUtils;
import com.jalbedor.wifidirect.utils.QRCodeUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 二维码连接页面
 * 发送文件时显示二维码，其他设备扫描后连接
 */
public class QRCodeConnectionActivity extends AppCompatActivity {

    private ImageView ivQRCode;
    private TextView tvDeviceName;
    private TextView tvHint;
    
    /**
     * Obtained from NearbyManager.getInstance; getValidIpAddress reads its group owner state, and
     * onDestroy unregisters it only when not connected.
     */
    private NearbyManager nearbyManager;
    /**
     * Set when the binding completes and cleared on disconnect; here it is used only to pass the
     * device name right after binding.
     */
    private WifiDirectTransferService transferService;
    /**
     * Holds the return value of bindService, so onDestroy unbinds whenever binding succeeded, even
     * if onServiceConnected never ran or the service later disconnected.
     */
    private boolean isServiceBound = false;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WifiDirectTransferService.TransferBinder binder = 
                    (WifiDirectTransferService.TransferBinder) service;
            transferService = binder.getService();
            isServiceBound = true;
            
            // 设置设备名
            String deviceName = NetworkUtils.getDeviceName();
            // The name is set here after binding, in addition to the device_name extra sent when
            // the service was started.
            transferService.setDeviceName(deviceName);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService; the system reconnects when the service restarts.
            transferService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_connection);

        // 启动并绑定传输服务
        startAndBindTransferService();
        
        // initViews must run before initWifiDirect and generateQRCode, since the callbacks and the
        // QR step write to tvHint, tvDeviceName and ivQRCode; initWifiDirect comes before
        // generateQRCode so getValidIpAddress sees a non-null nearbyManager.
        initViews();
        initWifiDirect();
        generateQRCode();
    }
    
    /**
     * 启动并绑定WifiDirectTransferService
     */
    private void startAndBindTransferService() {
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("START_TRANSFER");
        intent.putExtra("device_name", NetworkUtils.getDeviceName());
        
        // From Android 8.0 (API 26) a background app starts services with startForegroundService,
        // and the platform then expects the service to call startForeground soon after.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding a service that was also started keeps it alive after unbindService, since a
        // started service stops only when it is stopped explicitly.
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        
        ivQRCode = findViewById(R.id.iv_qr_code);
        tvDeviceName = findViewById(R.id.tv_device_name);
        tvHint = findViewById(R.id.tv_hint);
    }

    private void initWifiDirect() {
        // 使用 NearbyManager 管理连接
        nearbyManager = NearbyManager.getInstance(this);
        // register here is paired with the conditional unregister in onDestroy.
        nearbyManager.register();
        
        NearbyManager.ConnectionCallback callback = new NearbyManager.ConnectionCallback() {
            @Override
            public void onConnectionRequested() {
                runOnUiThread(() -> {
                    tvHint.setText("收到连接请求，正在建立连接...");
                });
            }

            @Override
            public void onGroupCreated() {
                runOnUiThread(() -> {
                    tvHint.setText("WiFi Direct组已创建，正在更新二维码...");
                    // 重新生成二维码
                    generateQRCode();
                });
            }

            @Override
            public void onConnected(boolean isGroupOwner, String groupOwnerAddress) {
                runOnUiThread(() -> {
                    // As group owner this screen stays open and redraws the code, which uses the
                    // real group address from getValidIpAddress whenever NearbyManager reports a
                    // usable one.
                    if (isGroupOwner) {
                        // 作为Group Owner，停留在当前页面等待接收者连接
                        tvHint.setText("WiFi Direct组已创建，等待接收者连接...\n\n" +
                                "其他设备打开【闪传 > 传送文件 > 我要接收】，" +
                                "在列表中选择本设备完成连接。");
                        // 重新生成二维码（确保显示有效的GO地址）
                        generateQRCode();
                    } else {
                        // 作为客户端连接成功，跳转到文件选择页面
                        tvHint.setText("连接成功！正在返回文件选择...");
                        
                        Intent intent = new Intent(QRCodeConnectionActivity.this, FileSelectionActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing FileSelectionActivity
                        // in the back stack, closing the activities above it and delivering this
                        // intent to its onNewIntent instead of creating a new instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The remote name is a fixed label; only the group owner address
                        // identifies the peer here.
                        intent.putExtra("connected_device_name", "接收设备");
                        intent.putExtra("connected_device_address", groupOwnerAddress);
                        intent.putExtra("connection_mode", "sender");
                        intent.putExtra("is_group_owner", isGroupOwner);
                        
                        // 传递选中的文件信息
                        ArrayList selectedFiles = 
                            getIntent().getParcelableArrayListExtra("selected_files");
                        // selected_files is copied from the Intent that opened this screen, so the
                        // chosen files survive the round trip; a missing extra adds nothing.
                        if (selectedFiles != null) {
                            intent.putParcelableArrayListExtra("selected_files", selectedFiles);
                        }
                        
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> {
                    tvHint.setText("连接断开，等待重新连接...");
                });
            }

            @Override
            public void onConnectionFailed(String message) {
                runOnUiThread(() -> {
                    tvHint.setText("连接失败: " + message + "\n\n请重新尝试");
                });
            }
        };
        
        nearbyManager.createGroup(callback);
    }

    private void generateQRCode() {
        String deviceName = NetworkUtils.getDeviceName();
        tvDeviceName.setText(deviceName);

        // 获取有效的IP地址
        String ipAddress = getValidIpAddress();
        if (ipAddress == null || ipAddress.isEmpty()) {
            tvHint.setText("无法获取IP地址，请检查WiFi连接状态");
            return;
        }

        // 生成真实连接信息的二维码，包含有效的IP地址
        QRCodeUtils.ConnectionInfo connectionInfo = new QRCodeUtils.ConnectionInfo();
        connectionInfo.deviceName = deviceName;
        connectionInfo.ipAddress = ipAddress;
        connectionInfo.port = WifiDirectTransferService.PORT;
        // A new session id and timestamp are made on every call, so each redraw after
        // onGroupCreated or onConnected yields a different code.
        connectionInfo.sessionId = UUID.randomUUID().toString();
        connectionInfo.timestamp = System.currentTimeMillis();

        try {
            Bitmap qrBitmap = QRCodeUtils.generateConnectionQRCode(connectionInfo, 
                    600);
            ivQRCode.setImageBitmap(qrBitmap);
            
            tvHint.setText("等待接收者连接...\n\n" +
                    "其他设备打开【闪传 > 传送文件 > 我要接收】，" +
                    "在设备列表中选择本设备即可连接。");
        } catch (Exception e) {
            // An encoding failure is reported in the hint without stopping the screen; the image
            // view keeps whatever it showed before.
            e.printStackTrace();
            tvHint.setText("生成二维码失败: " + e.getMessage());
        }
    }

    /**
     * 获取有效的IP地址
     * 如果是Group Owner且组地址有效，使用组地址；否则使用默认的GO地址
     */
    private String getValidIpAddress() {
        if (nearbyManager != null && nearbyManager.isGroupOwner()) {
            // Group Owner使用当前组的地址
            String goAddress = nearbyManager.getGroupOwnerAddress();
            if (goAddress != null && !goAddress.isEmpty() && !"0.0.0.0".equals(goAddress)) {
                return goAddress;
            }
        }
        
        // 使用标准的WiFi Direct GO地址
        // Android Group Owner的默认IP地址通常是 192.168.49.1
        return "192.168.49.1";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 解绑服务（不停止服务）
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        
        // 只有在未连接时才清理WiFi Direct连接
        if (nearbyManager != null && !nearbyManager.isConnected()) {
            nearbyManager.unregister();
        }
    }
}
