package com.jalbedor.wifidirect.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi Direct 连接（扫码方）：搜索设备并连接二维码上的设备
 * 设备列表和连接状态来自系统的 WiFi P2P 广播
 */
public class WifiDirectManager {

    public interface DiscoveryCallback {
        void onDiscoveryStarted();

        void onPeersFound(List<WifiP2pDevice> peers);

        void onDiscoveryFailed(String error);
    }

    public interface ConnectionCallback {
        void onConnectionRequested();

        void onGroupCreated();

        void onConnected(boolean isGroupOwner, String groupOwnerAddress);

        void onDisconnected();

        void onConnectionFailed(String error);
    }

    private final Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private DiscoveryCallback discoveryCallback;
    private ConnectionCallback connectionCallback;
    private boolean registered;
    /** 已发起连接（或已连接）：设备列表每次刷新都会回调，重复的连接请求在此拦下 */
    private boolean connecting;
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (list != null && discoveryCallback != null) {
                    discoveryCallback.onPeersFound(new ArrayList<>(list.getDeviceList()));
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                onConnectionChanged(info);
            }
        }
    };

    public WifiDirectManager(Context context) {
        this.context = context;
    }

    public void register() {
        if (registered) {
            return;
        }
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            channel = manager.initialize(context, Looper.getMainLooper(), null);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        discoveryCallback = null;
        connectionCallback = null;
    }

    public void discoverPeers(DiscoveryCallback callback) {
        discoveryCallback = callback;
        if (manager == null || channel == null) {
            callback.onDiscoveryFailed("设备不支持WiFi Direct");
            return;
        }
        try {
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoveryStarted();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoveryFailed(reasonText(reason));
                    }
                }
            });
        } catch (SecurityException e) {
            callback.onDiscoveryFailed("缺少附近设备或位置权限");
        }
    }

    public void connect(WifiP2pDevice device, ConnectionCallback callback) {
        if (connecting) {
            return;
        }
        connectionCallback = callback;
        if (manager == null || channel == null) {
            callback.onConnectionFailed("设备不支持WiFi Direct");
            return;
        }
        connecting = true;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        try {
            manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionRequested();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    connecting = false;
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionFailed(reasonText(reason));
                    }
                }
            });
        } catch (SecurityException e) {
            connecting = false;
            callback.onConnectionFailed("缺少附近设备或位置权限");
        }
    }

    private void onConnectionChanged(WifiP2pInfo info) {
        if (connectionCallback == null) {
            return;
        }
        if (info != null && info.groupFormed) {
            // 组内变化也会重发连接广播，连接成功只报告一次
            if (!connected) {
                connected = true;
                connectionCallback.onGroupCreated();
                String address = info.groupOwnerAddress == null ? null : info.groupOwnerAddress.getHostAddress();
                connectionCallback.onConnected(info.isGroupOwner, address);
            }
        } else if (connected) {
            connected = false;
            connecting = false;
            connectionCallback.onDisconnected();
        }
    }

    static String reasonText(int reason) {
        switch (reason) {
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "设备不支持WiFi Direct";
            case WifiP2pManager.BUSY:
                return "设备忙，请稍后重试";
            case WifiP2pManager.ERROR:
                return "内部错误";
            default:
                return "错误码 " + reason;
        }
    }
}
