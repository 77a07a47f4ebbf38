/*
 * Provides the shared base for the app's activities: a fixed portrait, title-less layout that
 * subclasses fill through getLayoutId, initView and bindView, plus status-bar styling and toast
 * helpers. Every created activity joins a static queue in creation order, and finish removes it,
 * so the last entry is treated as the current screen. A static Handler receives messages from
 * transfer code through the static sendMessage methods. It handles incoming file offers, send and
 * receive progress, completion, and received contacts itself, updating the shared shareMessages
 * list and the database; every other message is passed to processMessage on the current activity.
 */
package com.syritec.kuaichuan.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import butterknife.ButterKnife;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.activity.ShareTransferActivity;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.db.DBManager;
import com.syritec.kuaichuan.dialog.FileDialog;
import com.syritec.kuaichuan.dialog.FileListener;
import com.syritec.kuaichuan.net.NetTcpFileReceiveThread;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.syritec.kuaichuan.service.TransferKeepAliveService;
import com.syritec.kuaichuan.utils.DateUtils;
import com.syritec.kuaichuan.utils.DeviceUtil;
import com.syritec.kuaichuan.utils.StatusBarUtil;
import com.jalbedor.baselibrary.utils.ApiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the layout id, view setup and processMessage; the base class decides when each
 * of these runs.
 */
public abstract class KuaiChuanBaseActivity extends AppCompatActivity {

    //接收端文件接收的弹窗提示
    public static FileDialog fileDialog;
    /**
     * Read by setStatus during onCreate, so a subclass must clear it in a field initializer or
     * before calling super.onCreate for it to take effect.
     */
    public boolean isStatus = true;
    protected static NetThreadHelper netThreadHelper; //公用

    protected static DBManager dbManager;    //数据库管理
    /**
     * Ordered by creation; the last element is what getCurrentActivity returns and what receives
     * most forwarded messages.
     */
    protected static LinkedList<KuaiChuanBaseActivity> queue = new LinkedList<>();  //Activity的队列，存放所有Activity，方便Activity之间的调用

    /**
     * In-memory mirror of the database records; the handler finds entries here by file path or id
     * and writes each change back through dbManager.
     */
    public static List<ShareMessage> shareMessages = new ArrayList<>();  //所有消息的记录
    private static int notification_id = 9786970;
    private NotificationManager mNotManager;
    private Notification mNotification;
    /**
     * Overwritten in every onCreate, so it holds the most recently created activity, even after
     * that one finishes. It is the fallback context for the dialog and the context for starting
     * the keep-alive service and ShareTransferActivity.
     */
    private static Context mContext;

    private static String TAG = "transferHAHHA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        //全局设置竖屏，禁止横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A window feature has to be requested before setContentView, so this line must stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());
        // Binding needs the views that setContentView just inflated.
        ButterKnife.bind(this);
        //加入Activity队列
        if (!queue.contains(this)) {
            // The contains check keeps one entry per activity if onCreate runs twice on the same
            // instance.
            queue.add(this);
        }

        // Both statics are reassigned on every activity creation; netThreadHelper gets a fresh
        // newInstance result each time.
        dbManager = DBManager.getInstance(this);        //数据库
        netThreadHelper = NetThreadHelper.newInstance();
        mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Styling runs before initView, so a subclass can override it from initView by calling
        // setStatusBlack, setLayoutStatus or setStatusFont.
        setStatus();
        initView();
        bindView();
    }


    protected void showNotification() {
    }


    /**
     * When StatusBarUtil cannot switch to dark status-bar text (returns false), a white bar color
     * is set instead.
     */
    public void setStatus() {
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        if (isStatus) {
            StatusBarUtil.setTranslucentStatus(this);
            if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
                StatusBarUtil.setStatusBarColor(this, R.color.white);
            }
        }

    }

    /**
     * Same as setStatus but ignores isStatus and falls back to black.
     */
    public void setStatusBlack() {
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, R.color.black);
        }

    }

    /**
     * Takes a color value, not a resource id, and hands it straight to the window; only takes
     * effect on Lollipop and later.
     */
    public void setLayoutStatus(int color) {
        //兼容lollipop及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
                    // The top inset is replaced with 0 so content extends under the status bar,
                    // while the left, right and bottom insets stay as the system computed them.
                    return defaultInsets.replaceSystemWindowInsets(defaultInsets.getSystemWindowInsetLeft(),
                            0, defaultInsets.getSystemWindowInsetRight(), defaultInsets.getSystemWindowInsetBottom());
                }
            });
            ViewCompat.requestApplyInsets(decorView);
            window.setStatusBarColor(color);
        }

    }

    /**
     * Passes false, asking for light status-bar text, with white as the fallback color.
     */
    public void setStatusFont() {
        if (!StatusBarUtil.setStatusBarDarkTheme(this, false)) {
            StatusBarUtil.setStatusBarColor(this, R.color.white);
        }
    }


    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void bindView();

    public void toast(String msg) {
        // Skipped on a finishing or destroyed activity, so a late callback shows nothing.
        if (!isFinishing() && !isDestroyed()) {
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        }
    }

    public void toastNoNetwork() {
        if (!isFinishing() && !isDestroyed()) {
            Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
            toast.setText("当前网络不可用，请检查网络情况");
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Index 0 is the oldest live activity; any index outside 0..size-1 throws.
     */
    public static KuaiChuanBaseActivity getActivity(int location) {
        if (location < 0 || location >= queue.size()) {
            throw new IllegalArgumentException("out of queue");
        }
        return queue.get(location);
    }

    /**
     * Returns null when no activity is queued.
     */
    public static KuaiChuanBaseActivity getCurrentActivity() {
        if (queue.size() > 0) {
            return queue.getLast();
        } else {
            return null;
        }
    }

    /**
     * Unlike toast, this has no finishing or destroyed check.
     */
    public void makeTextShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * This is the only place an activity leaves the queue; onDestroy does not remove it.
     */
    @Override
    public void finish() {
        super.finish();
        if (queue != null && queue.size() > 0) {
            queue.remove(this);
        }
    }

    /**
     * Wraps the string as msg.obj; the handler cases that read obj expect arrays, so this overload
     * suits only codes that end up in processMessage.
     */
    public static void sendMessage(int what, String str) {
        Message msg = new Message();
        msg.obj = str;
        msg.what = what;
        sendMessage(msg);
    }

    /**
     * All posts go to the single static handler, so messages from worker threads are handled one
     * at a time on its looper.
     */
    public static void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public static void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }


    //退出程序  让所有activity finish
    public void exit() {
        // Each finish removes its activity from the queue, which is what lets this loop end;
        // finishing from the tail closes the newest screens first.
        while (queue.size() > 0) {
            KuaiChuanBaseActivity ba = queue.getLast();    //让队尾的Activity调用finish()方法，从队列中删除，并finish此Activity
            ba.finish();
        }
    }

    public static void playMsg() {
    }

    //全局消息处理
    private static Handler handler = new Handler() {

        // Created with the no-argument Handler constructor, so it runs on the looper of the thread
        // that first initialized this class.
        @Override
        public void handleMessage(Message msg) {
            KuaiChuanBaseActivity currentActivity;
            switch (msg.what) {
                //接收端
                case 2097184: //处理接收文件请求的提示

                    //接收文件的请求
                    String[] receiveMsg = (String[]) msg.obj;
                    if (true) {
                        // obj is a String array: index 0 is the sender IP, 1 the file list, 2 the
                        // sender name, and 3 is passed unchanged to NetTcpFileReceiveThread.
                        Log.d(TAG, "receive file from :" + receiveMsg[2] + "(" + receiveMsg[0] + ")");
                        Log.d(TAG, "receive file info:" + receiveMsg[1]);

                        // Entries in the file list are separated by the one-character string built
                        // from byte value 7.
                        byte[] tags = {7};
                        String tag = new String(tags);
                        //处理文件列表
                        final String[] fileInfos = receiveMsg[1].split(tag);
                        Log.d(TAG, "收到文件传输请求,共有" + fileInfos.length + "个文件");
                        String fileMsg = "发送者IP:" + "\t" + receiveMsg[0] + "\n" + "发送者名称:" + "\t"
                                + receiveMsg[2] + "\n" + "文件总数:" + "\t" + fileInfos.length + "个";

                        // Any dialog still showing is dismissed first; a new one is built when
                        // none exists or when it belongs to a different activity than the current
                        // one.
                        currentActivity = getCurrentActivity();
                        if (currentActivity != null) {
                            try {
                                if (fileDialog != null && fileDialog.isShowing()) {
                                    fileDialog.dismiss();
                                }
                            } catch (Exception ignored) {
                            }
                            if (fileDialog == null || fileDialog.getContext() != currentActivity) {
                                fileDialog = new FileDialog(currentActivity);
                            }
                        } else {
                            // With no queued activity, an existing dialog is reused whatever its
                            // context.
                            if (fileDialog == null) {
                                fileDialog = new FileDialog(mContext);
                            }
                        }
                        // Only the confirm callback creates records and starts a transfer;
                        // declining leaves no record.
                        fileDialog.setInfo(receiveMsg[2], fileInfos.length, new FileListener() {
                            @Override
                            public void setFileAffirm() {

                                List<String> listFile = new ArrayList<>();
                                List<ShareMessage> listTask = new ArrayList<ShareMessage>();
                                //接收到文件在此处处理
                                for (String fileInfo : fileInfos) {
                                    String[] fileInfoArr = fileInfo.split(":");
                                    // Each entry is colon-separated, with the name at index 1 and
                                    // the size at index 2; entries with fewer than three fields
                                    // are dropped without a log.
                                    if (fileInfoArr.length > 2) {
                                        long fileSize;
                                        try {
                                            // The size is hexadecimal, for example "1F" gives 31
                                            // bytes; an unparsable size skips only that entry.
                                            fileSize = Long.parseLong(fileInfoArr[2], 16);
                                        } catch (NumberFormatException e) {
                                            Log.w(TAG, "Skip file entry with invalid size: " + fileInfo);
                                            continue;
                                        }
                                        // The id is the database row count plus one, queried again
                                        // for each entry: with 5 stored rows, two accepted files
                                        // get ids 6 and 7.
                                        List<ShareMessage> lists = dbManager.queryMessageList();
                                        ShareMessage letter = new ShareMessage();
                                        letter.setId((long) (lists.size() + 1));
                                        letter.setFileName(fileInfoArr[1]);
                                        letter.setFileSize(fileSize);
                                        letter.setShareUser(receiveMsg[2]); //分享者
                                        letter.setShareStatus(0);   //分享状态
                                        letter.setShareTime(DateUtils.getStringDate()); //分享时间
                                        letter.setSchedule(0);
                                        letter.setShareType(1);
                                        // The same ShareMessage object goes into the task list,
                                        // the shared list and the database, so progress updates on
                                        // it are seen in all three.
                                        listTask.add(letter);
                                        shareMessages.add(letter);
                                        dbManager.insertMessage(letter);
                                        //接收文件要处理的文件
                                        listFile.add(fileInfo);
                                    }

                                }
                                // Nothing starts when every entry was rejected.
                                if (listFile.size() > 0) {
                                    sendEmptyMessage(999);    //页面刷新
                                    try {
                                        TransferKeepAliveService.start(mContext);
                                    } catch (Throwable ignored) {
                                    }
                                    // The raw entry strings and their ShareMessages are passed in
                                    // the same order, so index i of one matches index i of the
                                    // other.
                                    new Thread(new NetTcpFileReceiveThread(receiveMsg[3], receiveMsg[0], listFile, listTask)).start();   //客户端打开一个线程  接收端
                                    try {
                                        KuaiChuanBaseActivity current = getCurrentActivity();
                                        // Prevents stacking a second transfer screen on top of an
                                        // existing one.
                                        if (!(current instanceof ShareTransferActivity)) {   //开始接收后，切换到传输页面
                                            Intent intent = new Intent(mContext, ShareTransferActivity.class);
                                            intent.putExtra("tab_index", 0); // Force first tab
                                            // The user list holds this device (no IP, device model
                                            // as name) followed by the sender.
                                            intent.putExtra("users", new ArrayList<>(Arrays.asList(new UserInfo(null, DeviceUtil.getSystemModel(), "android"),
                                                    new UserInfo(receiveMsg[0], receiveMsg[2], "android"))));   //本机和发送者
                                            mContext.startActivity(intent);
                                        } else {
                                            Log.d(TAG, "Already on ShareTransferActivity, skip re-opening.");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to open ShareTransferActivity: " + e.getMessage());
                                    }
                                }

                            }

                            @Override
                            public void setFileCancel() {

                            }
                        });


                        final KuaiChuanBaseActivity currentAct = getCurrentActivity();
                        // Showing is skipped on a missing or finishing activity, even if the
                        // dialog was built on mContext above.
                        if (currentAct != null && !currentAct.isFinishing() && !currentAct.isDestroyed()) {
                            try {
                                // Ensure it's shown on the main thread.
                                currentAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            fileDialog.show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "Failed to show file dialog on UI thread: " + e.getMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to post dialog show to UI thread: " + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "Skip showing FileDialog: current activity is null or not in valid state.");
                        }

                    }
                    break;

                //发送进度
                case 252:
                    try {
                        // obj is a String array of the file path and a percentage; a missing
                        // percentage counts as 0.
                        String[] progress = (String[]) msg.obj;
                        String path = null;
                        if (progress != null && progress.length > 0) {
                            path = progress[0];
                        }
                        int schedule = 0;
                        if (progress != null && progress.length > 1) {
                            schedule = Integer.parseInt(progress[1]);
                        }
                        if (path != null) {
                            for (int i = 0; i < shareMessages.size(); i++) {
                                // Only send records (share type 0) are matched, and by file path,
                                // because this case reports sending progress.
                                if (shareMessages.get(i).getShareType() == 0) {
                                    if (path.equals(shareMessages.get(i).getFilePath())) {

                                        shareMessages.get(i).setSchedule(schedule);
                                        // A value of 100 or more marks the record finished and
                                        // clamps it: "150" is stored as 100 with status 2;
                                        // anything lower sets status 1.
                                        if (schedule >= 100) {
                                            shareMessages.get(i).setShareStatus(2);
                                            shareMessages.get(i).setSchedule(100);
                                        } else {
                                            shareMessages.get(i).setShareStatus(1);
                                        }
                                        dbManager.updateMessage(shareMessages.get(i));
                                    }
                                }
                            }

                            sendEmptyMessage(999);
                        }
                    } catch (Exception e) {

                    }
                    break;

                // 接收成功
                case 253:
                    // obj is an int array of the finished file's number and the total count; arg1
                    // is the record id.
                    int[] nums = (int[]) msg.obj;
                    int id = msg.arg1;
                    Log.d(TAG, "第" + nums[0] + "个文件接收成功");
                    ApiUtils.report("shanchuan_transfer_success");
                    for (int i = 0; i < shareMessages.size(); i++) {
                        // Records are matched on the id assigned when the offer was confirmed.
                        if (shareMessages.get(i).getId().intValue() == id) {
                            shareMessages.get(i).setShareStatus(2);
                            dbManager.updateMessage(shareMessages.get(i));
                        }
                    }
                    sendEmptyMessage(999);

                    // When the finished number equals the total (for example 3 of 3), the whole
                    // batch is done.
                    if (nums[0] == nums[1]) {
                        //通知所有文件接收成功
                        Message msgOK = new Message();

                        // Messages 9999 and 1000 fall through to the default branch and reach the
                        // current activity's processMessage; the keep-alive service is stopped
                        // afterwards.
                        msgOK.what = 9999;
                        msgOK.arg1 = nums[1];
                        sendMessage(msgOK);
                        Log.d(TAG, "所有文件接收成功");
                        sendEmptyMessage(1000);
                        try {
                            TransferKeepAliveService.stop(mContext);
                        } catch (Throwable ignored) {
                        }
                    }
                    break;
                //接收进度
                case 254:
                    // Only element 1 of obj is read as the progress value; arg1 selects the record
                    // by id.
                    int[] schedules = (int[]) msg.obj;
                    int itemIndex = msg.arg1;
                    for (int i = 0; i < shareMessages.size(); i++) {
                        if (shareMessages.get(i).getId().intValue() == itemIndex) {
                            shareMessages.get(i).setSchedule(schedules[1]);
                            shareMessages.get(i).setShareStatus(1);
                            dbManager.updateMessage(shareMessages.get(i));
                        }
                    }
                    sendEmptyMessage(999);
                    break;
                //接收联系人 创建记录
                case 5242912:
                    // Contacts arrive in the same layout as file offers: index 1 holds
                    // byte-7-separated entries and index 2 the sender name.
                    String[] contactMsg = (String[]) msg.obj;
                    byte[] separatorBytes = {7};
                    String separator = new String(separatorBytes);
                    String[] contactInfos = contactMsg[1].split(separator);
                    Log.d(TAG, "收到文件传输请求,共有" + contactInfos.length + "个联系人");
                    List<ShareMessage> received = new ArrayList<>();
                    for (String contactInfo : contactInfos) {
                        String[] contactInfoArr = contactInfo.split(":");
                        // Each entry needs a name and a second field, stored as the file path.
                        if (contactInfoArr.length < 2) {
                            Log.w(TAG, "Skip contact entry with invalid format: " + contactInfo);
                            continue;
                        }
                        List<ShareMessage> lists = dbManager.queryMessageList();
                        ShareMessage letter = new ShareMessage();
                        letter.setId((long) (lists.size() + 1));
                        letter.setFileName(contactInfoArr[0]);
                        letter.setFilePath(contactInfoArr[1]);
                        letter.setShareUser(contactMsg[2]);
                        letter.setShareStatus(2);
                        letter.setShareTime(DateUtils.getStringDate());
                        // Contacts are stored already complete, with status 2 and schedule 1000,
                        // unlike files, which are clamped at 100.
                        letter.setSchedule(1000);
                        letter.setShareType(1);
                        letter.setFileType("linkman");
                        received.add(0, letter);
                        // Added at the front so the newest contacts appear first.
                        shareMessages.add(0, letter);
                        dbManager.insertMessage(letter);
                    }
                    sendEmptyMessage(999);
                    break;
                default:
                    // Message 255 goes to every queued activity, so a send screen under the
                    // records screen still sees it; the loop iterates over a copy so an activity
                    // that finishes during processing cannot disturb it.
                    if (msg.what == 255) {   //发送完成：记录页在最上层时发送页也要处理
                        for (KuaiChuanBaseActivity activity : new ArrayList<>(queue)) activity.processMessage(msg);
                    } else if (queue.size() > 0) {
                        // Any other code reaches only the newest activity, and is dropped when the
                        // queue is empty.
                        queue.getLast().processMessage(msg);
                    }
            }

        }
    };

    /**
     * Called on the handler's thread for message codes this class does not handle itself, and for
     * 255.
     */
    public abstract void processMessage(Message msg);
}
