/*
 * Turns connection details scanned from a QR code into a Wi-Fi Direct connection, then hands off
 * to WaitingReceiveActivity. onCreate runs three steps in order: initViews binds the views,
 * initData parses the qr_content extra with QRCodeUtils and shows both device names, and
 * startConnection registers a WifiDirectManager and starts peer discovery. Discovery picks a peer
 * whose name contains the start of the scanned device name and passes it to connectToDevice. Its
 * success callback waits one second before launching the next screen with the connection details.
 * onDestroy unregisters the manager and drops the pending delayed launch.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;
import com.jalbedor.wifidirect.core.WifiDirectManager;
import com.jalbedor.wifidirect.utils.NetworkUtils;
import com.jalbedor.wifidirect.utils.QRCodeUtils;

/**
 * 设备连接中页面
 * 扫描二维码后显示的中间页面，用于建立WiFi Direct连接
 */
public class DeviceConnectingActivity extends AppCompatActivity {

    private ImageView ivBack;
    private TextView tvStatus;
    private TextView tvLocalDevice;
    private TextView tvRemoteDevice;
    private ImageView ivConnectionStatus;

    /**
     * Parsed in initData; the peer matching reads its deviceName, and toJson serializes it again
     * for the next screen.
     */
    private QRCodeUtils.ConnectionInfo connectionInfo;
    private WifiDirectManager wifiDirectManager;
    /**
     * Main-looper handler used for the delayed hand-off, so its pending work can be cleared in one
     * call in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connecting);

        initViews();
        initData();
        startConnection();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvStatus = findViewById(R.id.tv_status);
        tvLocalDevice = findViewById(R.id.tv_local_device);
        tvRemoteDevice = findViewById(R.id.tv_remote_device);
        ivConnectionStatus = findViewById(R.id.iv_connection_status);

        ivBack.setOnClickListener(v -> finish());
    }

    private void initData() {
        String qrContent = getIntent().getStringExtra("qr_content");
        if (qrContent != null) {
            connectionInfo = QRCodeUtils.parseConnectionInfo(qrContent);
        }

        // A missing extra and content that parseConnectionInfo cannot turn into an object both
        // leave connectionInfo null, which closes the screen with a toast.
        if (connectionInfo == null) {
            Toast.makeText(this, "连接信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String localDeviceName = NetworkUtils.getDeviceName();
        tvLocalDevice.setText(localDeviceName);
        tvRemoteDevice.setText(connectionInfo.deviceName);
        tvStatus.setText("设备连接中");
        ivConnectionStatus.setImageResource(R.drawable.ic_connecting);
    }

    private void startConnection() {
        // register here is paired with unregister in onDestroy.
        wifiDirectManager = new WifiDirectManager(this);
        wifiDirectManager.register();

        // View updates in these callbacks go through runOnUiThread, so they run on the main thread
        // whatever thread the manager calls from.
        wifiDirectManager.discoverPeers(new WifiDirectManager.DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                runOnUiThread(() -> tvStatus.setText("正在搜索设备..."));
            }

            @Override
            public void onPeersFound(java.util.List<WifiP2pDevice> peers) {
                runOnUiThread(() -> {
                    tvStatus.setText("发现设备，正在连接...");
                    WifiP2pDevice targetDevice = null;
                    
                    // 按远端设备名前5个字符匹配目标设备
                    for (WifiP2pDevice device : peers) {
                        // Example: a scanned name "Pixel 7 Pro" gives "Pixel" and matches any peer
                        // whose name contains it, "Mi9" is used whole, and an empty name gives "",
                        // which every named peer contains; the first match in list order wins.
                        if (device.deviceName != null && 
                            device.deviceName.contains(
                                connectionInfo.deviceName.substring(0, Math.min(connectionInfo.deviceName.length(), 5)))) {
                            targetDevice = device;
                            break;
                        }
                    }
                    
                    // Without a match nothing is connected; the next peer list is checked again.
                    if (targetDevice != null) {
                        connectToDevice(targetDevice);
                    } else {
                        tvStatus.setText("未发现目标设备");
                    }
                });
            }

            @Override
            public void onDiscoveryFailed(String error) {
                runOnUiThread(() -> tvStatus.setText("设备发现失败: " + error));
            }
        });
    }

    private void connectToDevice(WifiP2pDevice device) {
        wifiDirectManager.connect(device, new WifiDirectManager.ConnectionCallback() {
            @Override
            public void onConnectionRequested() {
                runOnUiThread(() -> tvStatus.setText("连接请求已发送..."));
            }

            @Override
            public void onGroupCreated() {
                runOnUiThread(() -> tvStatus.setText("WiFi Direct组已创建..."));
            }

            @Override
            public void onConnected(boolean isGroupOwner, String groupOwnerAddress) {
                runOnUiThread(() -> {
                    tvStatus.setText("连接成功！");
                    // The one-second delay leaves "连接成功！" on screen before switching; posting on
                    // handler lets onDestroy cancel it if the screen closes first.
                    handler.postDelayed(() -> {
                        Intent intent = new Intent(DeviceConnectingActivity.this, 
                                WaitingReceiveActivity.class);
                        // The receiving screen gets the full connection info as JSON, plus the
                        // role and group owner address reported by the connection.
                        intent.putExtra("connection_info", connectionInfo.toJson());
                        intent.putExtra("remote_device", connectionInfo.deviceName);
                        intent.putExtra("is_group_owner", isGroupOwner);
                        intent.putExtra("group_owner_address", groupOwnerAddress);
                        startActivity(intent);
                        finish();
                    }, 1000);
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> tvStatus.setText("连接断开"));
            }

            @Override
            public void onConnectionFailed(String error) {
                runOnUiThread(() -> tvStatus.setText("连接失败: " + error));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiDirectManager != null) {
            wifiDirectManager.unregister();
        }
        // Clearing all pending callbacks keeps the delayed launch from starting
        // WaitingReceiveActivity after this activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
