/*
 * Keeps the process in the foreground while a transfer runs. start() asks the system to start this
 * service as a foreground service. onStartCommand then creates a low-importance channel, posts an
 * ongoing notification and promotes the service with it. stop() ends the service. Because
 * startForegroundService obliges the service to call startForeground soon after it starts, every
 * start command makes that call.
 */
package com.syritec.kuaichuan.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * 传输期间的前台服务，让进程在后台也能把文件传完。
 */
public class TransferKeepAliveService extends Service {
    private static final String CHANNEL_ID = "transfer";
    private static final int NOTIFICATION_ID = 2425;

    /**
     * ContextCompat picks startForegroundService or plain startService by API level; either way
     * onStartCommand must reach startForeground.
     */
    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, TransferKeepAliveService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TransferKeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26, and creating a channel whose id already
        // exists does not change it, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "文件传输",
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("闪传")
                .setContentText("正在传输文件…")
                .setOngoing(true);
        // From API 29 the foreground service type is passed explicitly, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
        // If the system kills the process, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
