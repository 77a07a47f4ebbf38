/*
 * Starts the transfer service, binds to it and lists each file the service reports as received,
 * with a running count. Starting keeps the service running on its own, and binding hands this page
 * the instance so it can register its listener. onDestroy detaches the listener, unbinds and then
 * stops the service, so receiving ends as soon as the page closes.
 */
package com.jalbedor.wifidirect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;
import com.jalbedor.wifidirect.utils.NetworkUtils;

import java.io.File;

/**
 * 等待接收页面
 * 连接成功后在本机开启传输服务，接收对方发送的文件
 */
public class WaitingReceiveActivity extends AppCompatActivity {

    private TextView tvStatus;
    private TextView tvReceivedFiles;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the isServiceBound check
     * guards its use in onDestroy.
     */
    private WifiDirectTransferService transferService;
    private boolean isServiceBound = false;
    /**
     * Starts at zero for every page instance and feeds the status text.
     */
    private int receivedCount = 0;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service's onBind to return its TransferBinder.
            transferService = ((WifiDirectTransferService.TransferBinder) service).getService();
            isServiceBound = true;
            transferService.setOnFileReceivedListener(file -> onFileReceived(file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            transferService = null;
            isServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_receive);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        TextView tvRemoteDevice = findViewById(R.id.tv_remote_device);
        tvStatus = findViewById(R.id.tv_status);
        tvReceivedFiles = findViewById(R.id.tv_received_files);

        tvRemoteDevice.setText("已连接：" + getIntent().getStringExtra("remote_device"));
        tvStatus.setText("等待对方发送文件...");

        startAndBindTransferService();
    }

    private void startAndBindTransferService() {
        Intent intent = new Intent(this, WifiDirectTransferService.class);
        intent.setAction("START_TRANSFER");
        intent.putExtra("device_name", NetworkUtils.getDeviceName());
        // From API 26, startForegroundService is used, which requires the service to call
        // startForeground shortly after starting; earlier versions use plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding with the same intent gives this page the instance; BIND_AUTO_CREATE would also
        // create the service if the start above had not.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void onFileReceived(File file) {
        // Names are appended one per line, and the status shows the folder of the latest file.
        receivedCount++;
        tvReceivedFiles.append(file.getName() + "\n");
        tvStatus.setText("已接收 " + receivedCount + " 个文件\n保存位置：" + file.getParent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared before unbinding so the service keeps no callback into the
        // destroyed page.
        if (isServiceBound) {
            transferService.setOnFileReceivedListener(null);
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        // 离开等待页面即停止接收
        stopService(new Intent(this, WifiDirectTransferService.class));
    }
}
