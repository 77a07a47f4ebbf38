package com.jalbedor.wifidirect.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

/**
 * WiFi Direct 建组（二维码方）：创建组并等待扫码方连接
 * 组状态来自系统的 WiFi P2P 连接广播
 */
public class NearbyManager {

    public interface ConnectionCallback {
        void onConnectionRequested();

        void onGroupCreated();

        void onConnected(boolean isGroupOwner, String groupOwnerAddress);

        void onDisconnected();

        void onConnectionFailed(String error);
    }

    private static NearbyManager instance;

    private final Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private ConnectionCallback callback;
    private boolean registered;
    private boolean groupFormed;
    private boolean groupOwner;
    private String groupOwnerAddress;
    /** 已与对端建立连接：作为组主时组内已有客户端，作为客户端时组已形成 */
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            if (info != null && info.groupFormed) {
                groupFormed = true;
                groupOwner = info.isGroupOwner;
                groupOwnerAddress = info.groupOwnerAddress == null ? null : info.groupOwnerAddress.getHostAddress();
                connected = !groupOwner || (group != null && !group.getClientList().isEmpty());
                if (callback != null) {
                    callback.onConnected(groupOwner, groupOwnerAddress);
                }
            } else if (groupFormed) {
                groupFormed = false;
                groupOwner = false;
                groupOwnerAddress = null;
                connected = false;
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        }
    };

    private NearbyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NearbyManager getInstance(Context context) {
        if (instance == null) {
            instance = new NearbyManager(context);
        }
        return instance;
    }

    public void register() {
        if (registered) {
            return;
        }
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            channel = manager.initialize(context, Looper.getMainLooper(), null);
        }
        context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        registered = true;
    }

    /**
     * 注销广播；未连上对端时一并解散已创建的组
     */
    public void unregister() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
        callback = null;
        if (groupFormed && !connected && manager != null && channel != null) {
            manager.removeGroup(channel, null);
        }
        groupFormed = false;
        groupOwner = false;
        groupOwnerAddress = null;
        connected = false;
    }

    public void createGroup(ConnectionCallback cb) {
        callback = cb;
        if (manager == null || channel == null) {
            cb.onConnectionFailed("设备不支持WiFi Direct");
            return;
        }
        try {
            manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onGroupCreated();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    if (callback != null) {
                        callback.onConnectionFailed(WifiDirectManager.reasonText(reason));
                    }
                }
            });
        } catch (SecurityException e) {
            cb.onConnectionFailed("缺少附近设备或位置权限");
        }
    }

    public boolean isGroupOwner() {
        return groupOwner;
    }

    public String getGroupOwnerAddress() {
        return groupOwnerAddress;
    }

    public boolean isConnected() {
        return connected;
    }
}
