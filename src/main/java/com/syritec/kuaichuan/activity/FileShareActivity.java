/*
 * Runs the screen where this device picks apps, images, videos, music or files and sends them to
 * one peer on the local network. Connection handshakes go out as UDP command messages, and file
 * bytes go through a separate TCP send thread. initView reads any pending selection from the
 * launching intent and checks Wi-Fi and location permissions, and bindView sends the connect
 * request. When processMessage sees the peer accept, startPendingFileTransfer passes the pending
 * items to shareFile or shareLinkMan. Progress and completion messages update the shared
 * shareMessages records through dbManager, and finish tells each peer in infos that the connection
 * has ended.
 */
package com.syritec.kuaichuan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.tabs.TabLayout;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.DeviceAdapter;
import com.syritec.kuaichuan.adapter.ViewPagerAdapter;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.AppInfo;
import com.syritec.kuaichuan.bean.FileInfo;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.fragment.AppsFragment;
import com.syritec.kuaichuan.fragment.FilesFragment;
import com.syritec.kuaichuan.fragment.ImagesFragment;
import com.syritec.kuaichuan.fragment.MusicsFragment;
import com.syritec.kuaichuan.fragment.VideosFragment;
import com.syritec.kuaichuan.net.NetTcpFileSendThread;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.syritec.kuaichuan.service.TransferKeepAliveService;
import com.syritec.kuaichuan.utils.DateUtils;
import com.syritec.kuaichuan.utils.DeviceUtil;
import com.syritec.kuaichuan.utils.FileManager;
import com.syritec.kuaichuan.utils.IpMessageProtocol;

import java.io.File;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * netThreadHelper, shareMessages, dbManager and sendEmptyMessage are not declared in this class,
 * so they come from KuaiChuanBaseActivity or its ancestors. processMessage is the hook through
 * which this screen receives their numbered messages.
 */
public class FileShareActivity extends KuaiChuanBaseActivity {
    public final static String TAG = "daipanHAHHA";
    private Context mContext = this;
    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    /**
     * Tab labels must stay in the same order as the five fragments added in initView, because both
     * lists go to ViewPagerAdapter together.
     */
    private String[] titles = {"应用", "图片", "视频", "音乐", "文件"};
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * These four fragments are kept as fields so getData can ask each one to reload. The apps
     * fragment is only added to fragmentList and never reloaded from here.
     */
    private ImagesFragment imagesFragment;
    private VideosFragment videosFragment;
    private MusicsFragment musicsFragment;
    private FilesFragment filesFragment;
    @BindView(R.id.iv_record)
    ImageView ivRecord;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.rv_devices)
    RecyclerView rvDevices;
    @BindView(R.id.tv_connect)
    TextView tvConnect;
    @BindView(R.id.ll_connect)
    LinearLayout llConnect;
    private String selfName;
    private String selfGroup;
    private DeviceAdapter deviceAdapter;
    /**
     * Peer list shared with DeviceAdapter and passed to ShareTransferActivity. Index 0 is this
     * device, added in initView, and every send loop starts from index 1 to skip it.
     */
    private List<UserInfo> infos = new ArrayList<>();
    //权限请求码
    private int requestPermissionCode = 200;
    // 需要传输的文件路径和信息
    private String pendingFilePaths = null;
    private List<FileInfo> pendingFileInfos = null;
    // WiFi权限请求码
    private static final int REQUEST_WIFI_PERMISSION_CODE = 301;
    /**
     * Used only by getPermissions for the storage request.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // WiFi相关权限（文件传输功能使用）
    private static String[] wifiPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };

    // 标记是否已经请求过权限，避免重复请求
    private boolean hasRequestedPermissions = false;

    /**
     * Layout inflated by the base activity for this screen.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_file_share;
    }

    /**
     * Checks the legacy TYPE_WIFI network entry and returns its isConnected flag, with no other
     * network type considered.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the whole ss array and returns the text of the mean entry at the last index whose
     * element equals str. If nothing matches it returns null. mean must be at least as long as ss.
     */
    public static String findStr7(CharSequence[] ss, CharSequence[] mean, String str) {

        int len = ss.length;
        String sReturn = null;
        // Example: ss = {"a","b","a"}, mean = {"1","2","3"}, str = "a" gives "3", because the
        // later match overwrites the earlier one. The loop never stops early.
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(str)) {
                sReturn = mean[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * Sets up state before bindView uses it: the pending selection, the permission check, EventBus
     * registration, the five tab fragments and this device's own entry in infos.
     */
    @Override
    public void initView() {
        // 获取传递过来的文件路径和文件信息
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                pendingFilePaths = extras.getString("pendingFilePaths");
                // This is an unchecked cast. The "pendingFileInfos" extra must hold a Serializable
                // List of FileInfo, or a ClassCastException comes later when elements are read.
                pendingFileInfos = (List<FileInfo>) extras.getSerializable("pendingFileInfos");
            }
        }

        // 文件传输功能的权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only on API 23 and above, where runtime permissions exist. Older releases grant them
            // at install time.
            checkAndRequestWifiPermissionsForTransfer();
            // Android 15 系统权限验证
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Log.i(TAG, "Android 15系统：正在验证文件传输所需权限");
            }
        }
        // This registration is paired with the unregister in onDestroy. Without it, onPageFinish
        // would never receive ShareMessage events.
        EventBus.getDefault().register(this);
        // Each tab fragment is built with the argument 1, the same value used for AppsFragment
        // below.
        imagesFragment = new ImagesFragment(1);
        videosFragment = new VideosFragment(1);
        musicsFragment = new MusicsFragment(1);
        filesFragment = new FilesFragment(1);
        fragmentList.add(new AppsFragment(1));
        fragmentList.add(imagesFragment);
        fragmentList.add(videosFragment);
        fragmentList.add(musicsFragment);
        fragmentList.add(filesFragment);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList, titles);
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the fragment count (5), so every tab stays alive while it is
        // off screen and getData can call into all of them.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        tabs.setupWithViewPager(viewPager);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts every StrictMode thread-policy check for the main thread, so disk or
            // network work started from UI callbacks is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Builds this device's own entry from the system model, the fixed group "android" and the
        // local IPv4 address. The address is null when getIPAddress finds none.
        selfName = DeviceUtil.getSystemModel();
        selfGroup = "android";
        UserInfo selfInfo = new UserInfo();
        selfInfo.setAlias(selfName);
        selfInfo.setGroupName(selfGroup);
        selfInfo.setIp(getIPAddress());
        infos.add(selfInfo);
    }

    /**
     * Adds the peer, sends the connect request when needed, wires the device strip to infos, and
     * sets the two header buttons.
     */
    @Override
    public void bindView() {
        // When the "type" extra is missing it reads as 0, which means the user started this
        // connection, so a command-5 connect request is sent. Any other value skips the request.
        int type = getIntent().getIntExtra("type", 0);
        UserInfo userinfo = (UserInfo) getIntent().getSerializableExtra("info");
        // The peer from the "info" extra is appended after this device's own entry; without one,
        // only this device is listed and no request is sent.
        if (userinfo != null) {
            infos.add(userinfo);
        }
        //如果是用户点击连接的，则发送连接请求
        if (type == 0) {
            // Command 5 matches "case 5" in processMessage. The peer's reply arrives there as
            // command 6 (accept) or 7 (refuse).
            IpMessageProtocol ipmsg = new IpMessageProtocol();
            // 设置版本号
            ipmsg.setVersion(String.valueOf(1));
            // 设置用户名
            ipmsg.setSenderName(selfName);
            // 设置主机名
            ipmsg.setSenderHost(selfGroup);
            // 设置命令字
            ipmsg.setCommandNo(5);
            // 设置附加信息
            ipmsg.setAdditionalSection("请求连接");
            if (userinfo != null) {
                if (userinfo.getIp() != null && !userinfo.getIp().equals("")) {
                    InetAddress sendaddress = null;
                    try {
                        sendaddress = InetAddress.getByName(userinfo.getIp());
                        // The request goes only to the peer's IP and only when that IP is
                        // non-empty. A name that cannot be resolved is logged and the request is
                        // dropped.
                        netThreadHelper.sendUdpData(ipmsg.getProtocolString(),
                                sendaddress, NetThreadHelper.PORT);
                    } catch (UnknownHostException e) {
                        Log.e("MyFeiGeChatActivity", "发送地址有误");
                    }
                }
            }
        }
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvDevices.setLayoutManager(layoutManager);
        // The adapter gets the same infos list object, so later removals in processMessage are
        // visible to it once updateList is called.
        deviceAdapter=new DeviceAdapter(mContext,infos);
        rvDevices.setAdapter(deviceAdapter);
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(FileShareActivity.this,ShareTransferActivity.class);
                Bundle bundle=new Bundle();
                // The cast holds because infos is always the ArrayList created at declaration, and
                // ArrayList is Serializable.
                bundle.putSerializable("users", (Serializable) infos);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Dispatches on msg.what, using the command numbers that the inline comments name. Only cases
     * 6, 7, 8, 9, 255, 252 and 9999 change state or show something; the others only log.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 1://通知上线,UDP接收到的第一个消息，将用户添加的列表
                Log.i(TAG, "IpMessageConst.IPMSG_BR_ENTRY");
                break;
            case 2://通知下线
                Log.i(TAG, "IpMessageConst.IPMSG_BR_EXIT");
                break;
            case 32://发送消息
                Log.i(TAG, "IpMessageConst.IPMSG_SENDMSG");
                break;
            case 3://对通知上线的应答
                Log.i(TAG, "IpMessageConst.IPMSG_ANSENTRY");
                break;
            case 5://请求连接
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT");
                break;
            case 6://同意连接
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_SUCCESS");
                // For command 6, msg.obj carries the UserInfo of the peer that accepted, and its
                // IP is where the confirmation is sent.
                UserInfo acceptingUser = (UserInfo) msg.obj;
                tvConnect.setVisibility(View.GONE);
                llConnect.setVisibility(View.VISIBLE);
                IpMessageProtocol ipmsg = new IpMessageProtocol();
                // 设置版本号
                ipmsg.setVersion(String.valueOf(1));
                // 设置用户名
                ipmsg.setSenderName(selfName);
                // 设置主机名
                ipmsg.setSenderHost(selfGroup);
                // 设置命令字
                ipmsg.setCommandNo(8);
                // 设置附加信息
                ipmsg.setAdditionalSection("确认连接成功");
                InetAddress sendaddress = null;
                try {
                    // If the lookup fails, sendaddress stays null and is still passed to
                    // sendUdpData.
                    sendaddress = InetAddress.getByName(acceptingUser.getIp());
                } catch (UnknownHostException e) {
                    Log.e("MyFeiGeChatActivity", "发送地址有误");
                }
                // The command-8 confirmation is sent before the pending transfer starts, so the
                // peer can switch to the connected view (its case 8) before file announcements
                // arrive.
                netThreadHelper.sendUdpData(ipmsg.getProtocolString(), sendaddress,
                        NetThreadHelper.PORT);
                // 对方同意后开始传输待传输的文件
                startPendingFileTransfer();
                break;
            case 7://拒绝连接
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_FAIL");
                Toast.makeText(mContext, "对方忙，请稍后再试", Toast.LENGTH_SHORT).show();
                // Waits 3 seconds on a background thread so the toast can be seen, then calls
                // finish from that thread. This is why finish posts its own toast with
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }).start();
                break;
            case 8://确认连接成功
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_AFFIRM_SUCCESS");
                tvConnect.setVisibility(View.GONE);
                llConnect.setVisibility(View.VISIBLE);
                break;
            case 9: //退出连接
                Log.i(TAG, "IpMessageConst.IPMSG_CONNECT_EXIT");
                UserInfo leavingUser = (UserInfo) msg.obj;
                // Drops every entry whose IP matches the peer that left, as compared through its
                // getIp.
                for (int i = 0; i < infos.size(); i++) {
                    if (leavingUser.getIp().equals(infos.get(i).getIp())) {
                        infos.remove(i);
                    }
                }
                // If only one entry is left, it is this device, so the session is over. The share
                // records are cleared and the screen closes; otherwise the strip is refreshed.
                if (infos.size() == 1) {
                    Toast.makeText(mContext, "断开连接", Toast.LENGTH_SHORT).show();
                    shareMessages.clear();
                    finish();
                } else {
                    deviceAdapter.updateList(infos);
                }
                break;
            case 255://文件发送成功
                Log.i(TAG, "文件发送成功");
                // Saves a "trans_success" flag in shared preferences before the records are
                // updated.
                SPUtils.getInstance().put("trans_success", true);
                // 停止保活前台服务
                try {
                    TransferKeepAliveService.stop(mContext);
                } catch (Throwable ignored) {}
                // Every outgoing record (share type 0) that is not already at status 2 is set to
                // status 2 with schedule 100 and saved again. All pending sends are finished
                // together, not one file at a time.
                if (shareMessages != null && shareMessages.size() > 0) {
                    for (int i = 0; i < shareMessages.size(); i++) {
                        if (shareMessages.get(i).getShareType() == 0) {//这个是发送
                            if (shareMessages.get(i).getShareStatus() != 2) {//判断该文件是否已经传输完
                                shareMessages.get(i).setShareStatus(2);
                                shareMessages.get(i).setSchedule(100);
                                dbManager.updateMessage(shareMessages.get(i));
                            }
                        }
                    }
                }
                break;
            case 9999:// 全部接受完了
                int count = msg.arg1;
                Toast.makeText(mContext, count + "个文件接受完成", Toast.LENGTH_SHORT).show();
                break;
            case 252://传输进度更新
                try {
                    // msg.obj must be a String array of {file path, percent}. Example:
                    // {"/sdcard/a.jpg","45"} sets schedule 45 and status 1 on each outgoing record
                    // with that exact path.
                    String[] message = (String[]) msg.obj;
                    String filePath = message[0];
                    int schedule = Integer.parseInt(message[1]);
                    if (shareMessages != null && filePath != null) {
                        for (int i = 0; i < shareMessages.size(); i++) {
                            if (shareMessages.get(i).getShareType() == 0) {//这个是发送
                                if (filePath.equals(shareMessages.get(i).getFilePath())) {
                                    shareMessages.get(i).setSchedule(schedule);
                                    shareMessages.get(i).setShareStatus(1);
                                    dbManager.updateMessage(shareMessages.get(i));
                                }
                            }
                        }
                    }
                    // Message 999 is posted only when parsing succeeds. Any exception, such as a
                    // bad cast or non-numeric percent, jumps to the empty catch and skips both the
                    // update and this post.
                    sendEmptyMessage(999);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * 获取本地IP地址
     */
    public String getIPAddress() {
        // Walks interfaces and their addresses in the order the system lists them, and returns the
        // first IPv4 address that is not loopback. Returns null if none is found or if listing
        // throws SocketException.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = ni.getInetAddresses();
                     enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    // IPv6 addresses are skipped by the instanceof check, so a host with only IPv6
                    // addresses gets null.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the screen first, then, while connected, sends a command-9 disconnect to each peer.
     * noticeOffline and disconnectSocket run on every call, whether or not a connection was
     * active.
     */
    @Override
    public void finish() {
        super.finish();
        // isConnect is cleared before the messages go out, so a second finish call does not send
        // the disconnect again.
        if (netThreadHelper.isConnect) {
            // The toast is posted to the UI thread because finish can run on the background thread
            // started in case 7.
            runOnUiThread(() -> Toast.makeText(mContext, "断开连接", Toast.LENGTH_SHORT).show());
            netThreadHelper.isConnect = false;
            shareMessages.clear();
            IpMessageProtocol ipmsg = new IpMessageProtocol();
            // 设置版本号
            ipmsg.setVersion(String.valueOf(1));
            // 设置用户名
            ipmsg.setSenderName(selfName);
            // 设置主机名
            ipmsg.setSenderHost(selfGroup);
            // 设置命令字
            ipmsg.setCommandNo(9);
            // 设置附加信息
            ipmsg.setAdditionalSection("退出连接");
            // Index 0 is this device, so the disconnect goes only to peers. An unresolved IP is
            // logged and its null address is still passed to sendUdpData.
            for (int i = 0; i < infos.size(); i++) {
                if (i == 0) { //过滤自己
                    continue;
                }
                InetAddress sendaddress = null;
                try {
                    sendaddress = InetAddress.getByName(infos.get(i).getIp());
                } catch (UnknownHostException e) {
                    Log.e("MyFeiGeChatActivity", "发送地址有误");
                }
                netThreadHelper.sendUdpData(ipmsg.getProtocolString(), sendaddress,
                        NetThreadHelper.PORT);
            }
        }
        netThreadHelper.noticeOffline();
        netThreadHelper.disconnectSocket();
    }

    /**
     * Unregisters from EventBus to match the register in initView, so a closed screen no longer
     * receives ShareMessage events.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any ShareMessage posted on EventBus closes this screen. The handler runs on the main thread,
     * and the message content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageFinish(ShareMessage message) {
        Log.i(TAG, "关闭页面");
        finish();
    }

    //获取权限
    public void getPermissions() {
        // Android6.0以上版本要获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, loads fragment data at once if storage write permission is
            // held. Otherwise it asks for it and leaves the load to onRequestPermissionsResult
            // under code 200.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                getData();
            } else {
                requestPermissions(permissions, requestPermissionCode);
            }
        } else {
            getData();
        }

    }

    /**
     * 获取数据
     */
    public void getData() {
        // Reloads the four media tabs through the fields kept in initView, so initView must have
        // run first or these calls hit null.
        imagesFragment.getData();
        musicsFragment.getData();
        videosFragment.getData();
        filesFragment.getData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the storage request, only the first result is checked, which matches the single
        // permission in that request.
        if (requestCode == requestPermissionCode) {
            //请求权限回调
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //获取权限成功,进行数据初始化
                getData();
            }
        } else if (requestCode == REQUEST_WIFI_PERMISSION_CODE) {
            // 处理文件传输WiFi权限回调
            boolean allGranted = true;
            boolean basicPermissionsGranted = false;

            // Goes through every result. Any denial clears allGranted, while either location grant
            // sets basicPermissionsGranted. With empty arrays the loop does nothing and allGranted
            // stays true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    Log.w(TAG, "文件传输WiFi权限被拒绝: " + permissions[i]);
                } else {
                    Log.d(TAG, "文件传输WiFi权限已授予: " + permissions[i]);
                    // 检查基本权限（位置权限）
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) ||
                        Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                        basicPermissionsGranted = true;
                    }
                }
            }

            // Example: fine location denied, coarse and both Wi-Fi-state permissions granted.
            // allGranted is false and basicPermissionsGranted is true, so the location-service
            // check and the "basic permission" toast run.
            if (allGranted) {
                Log.d(TAG, "所有文件传输WiFi权限已授予");
                checkLocationServiceForTransfer();
                // 显示成功提示
                Toast.makeText(this, "权限已授予，文件传输功能正常", Toast.LENGTH_SHORT).show();
            } else if (basicPermissionsGranted) {
                // 位置权限已授予，但其他权限被拒绝
                Log.d(TAG, "位置权限已授予，但其他权限被拒绝");
                checkLocationServiceForTransfer();
                Toast.makeText(this, "已获得基本权限，文件传输功能可用", Toast.LENGTH_SHORT).show();
            } else {
                // 位置权限被拒绝
                Toast.makeText(this, "缺少关键权限，文件传输功能可能受限", Toast.LENGTH_LONG).show();
                Log.w(TAG, "缺少位置权限，文件传输功能将受到限制");
            }
            // 对方已同意连接时，补发因等待权限而未发出的文件或联系人
            if ((allGranted || basicPermissionsGranted) && netThreadHelper.isConnect) {
                // Covers a peer that accepted while the request was still open. On API 35 and
                // above, startPendingFileTransfer refuses to send without the permissions and
                // keeps the pending fields for this second try.
                startPendingFileTransfer();
            }
        }
    }

    /**
     * 申请文件传输所需的WiFi权限
     */
    private void checkAndRequestWifiPermissionsForTransfer() {
        // 收集需要申请的权限
        List<String> permissionsToRequest = new ArrayList<>();

        // Collects only the Wi-Fi and location permissions not yet held, so the dialog and the
        // system prompt ask for those alone.
        for (String permission : wifiPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
                Log.d(TAG, "文件传输所需WiFi权限未授予: " + permission);
            }
        }

        // 申请WiFi权限（避免重复申请）
        if (!permissionsToRequest.isEmpty() && !hasRequestedPermissions) {
            // This flag is set before the dialog shows, so re-entering this method does not open a
            // second dialog. onResume clears it once every permission is held.
            hasRequestedPermissions = true; // 标记已申请，避免重复申请

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Android 15特殊处理：更详细的权限说明
                Log.i(TAG, "检测到Android 15系统，执行文件传输权限申请");
                showAndroid15TransferPermissionExplanation(permissionsToRequest.toArray(new String[0]));
            } else {
                // 显示权限申请说明对话框
                showTransferPermissionExplanation(permissionsToRequest.toArray(new String[0]));
            }
        } else if (!permissionsToRequest.isEmpty()) {
            // Permissions are still missing but a request was already made, so nothing new is
            // asked until onResume resets the flag.
            Log.d(TAG, "权限申请已处理，等待用户响应或从设置返回");
        } else {
            Log.d(TAG, "文件传输所需WiFi权限已全部授予");
            // All permissions are held, so only the system location switch is left to check.
            checkLocationServiceForTransfer();
        }
    }

    /**
     * 显示文件传输权限申请说明对话框
     */
    private void showTransferPermissionExplanation(String[] permissions) {
        // The dialog cannot be cancelled, so the user must choose. Only the positive button starts
        // the system request, whose result comes back under REQUEST_WIFI_PERMISSION_CODE.
        new AlertDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage("为了在WiFi网络中正确识别和传输文件，需要以下权限：\n\n" +
                           "• 位置权限：用于获取WiFi网络信息\n" +
                           "• WiFi状态权限：用于检测网络连接\n\n" +
                           "这些权限仅用于文件传输功能，不会收集您的个人信息。")
                .setPositiveButton("授予权限", (dialog, which) -> {
                    // The permissions array passed in holds only the missing ones collected by the
                    // caller.
                    requestPermissions(permissions, REQUEST_WIFI_PERMISSION_CODE);
                })
                .setNegativeButton("暂时跳过", (dialog, which) -> {
                    Log.w(TAG, "用户拒绝文件传输权限，功能可能受限");
                    Toast.makeText(this, "缺少权限可能影响文件传输功能", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Android 15 系统文件传输权限申请说明
     */
    private void showAndroid15TransferPermissionExplanation(String[] permissions) {
        // Same flow as showTransferPermissionExplanation, with longer text, used on API 35 and
        // above. Both buttons behave the same as in that dialog.
        new AlertDialog.Builder(this)
                .setTitle("Android 15权限申请")
                .setMessage("检测到您使用的是Android 15系统。为确保文件传输功能正常，需要申请以下权限：\n\n" +
                           "🔐 位置权限：Android 15要求此权限来获取WiFi网络信息（SSID），这是系统隐私保护措施\n\n" +
                           "📡 WiFi状态权限：用于检测和管理WiFi连接状态\n\n" +
                           "⚠️ 重要说明：\n" +
                           "• 我们不会收集您的实际位置信息\n" +
                           "• 权限仅用于WiFi网络识别和文件传输\n" +
                           "• Android 15对隐私保护更严格，这是必需权限\n\n" +
                           "请在接下来的系统对话框中选择\"允许\"，否则可能无法正常传输文件。")
                .setPositiveButton("我明白，申请权限", (dialog, which) -> {
                    Log.d(TAG, "Android 15用户同意申请权限");
                    requestPermissions(permissions, REQUEST_WIFI_PERMISSION_CODE);
                })
                .setNegativeButton("暂时跳过", (dialog, which) -> {
                    Log.w(TAG, "Android 15用户拒绝权限申请");
                    Toast.makeText(this, "Android 15系统下缺少权限将导致文件传输功能异常", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 检查位置服务状态（文件传输功能）
     */
    private void checkLocationServiceForTransfer() {
        // LocationManager.isLocationEnabled exists only from API 28, so older releases skip the
        // check completely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0+
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A null LocationManager is treated like an enabled service, so no dialog is shown.
            if (locationManager != null && !locationManager.isLocationEnabled()) {
                showLocationServiceDialogForTransfer();
            } else {
                Log.d(TAG, "位置服务已开启，文件传输功能正常");
            }
        }
    }

    /**
     * 显示位置服务开启对话框（文件传输功能）
     */
    private void showLocationServiceDialogForTransfer() {
        // This dialog can be dismissed. "Continue" only warns, and nothing is rechecked until the
        // next checkLocationServiceForTransfer call.
        new AlertDialog.Builder(this)
                .setTitle("位置服务未开启")
                .setMessage("文件传输需要开启位置服务以获取WiFi网络信息。\n\n请前往设置开启位置服务。")
                .setPositiveButton("去设置", (dialog, which) -> openLocationSettings())
                .setNegativeButton("继续使用", (dialog, which) -> {
                    Toast.makeText(this, "位置服务未开启，WiFi信息可能无法正确获取", Toast.LENGTH_LONG).show();
                })
                .setCancelable(true)
                .show();
    }

    /**
     * 打开位置服务设置
     */
    private void openLocationSettings() {
        // Tries the location settings screen first. If no activity handles it, it falls back to
        // the general settings screen with a hint, and if that also fails it shows a
        // manual-instruction toast.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                Toast.makeText(this, "请在设置中找到\"位置信息\"并开启", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(this, "无法打开设置页面，请手动开启位置服务", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * After the user returns, for example from settings, this rechecks the Wi-Fi and location
     * permissions, but only if a request was made earlier.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 从设置页面返回时，重新检查权限状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasRequestedPermissions) {
            // Stops at the first permission still missing. Unlike hasAllRequiredPermissions, this
            // check also requires fine location.
            boolean allGranted = true;
            for (String permission : wifiPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                Log.d(TAG, "从设置返回，权限已全部授予");
                // Clearing the flag lets checkAndRequestWifiPermissionsForTransfer ask again in
                // future. This path does not start a pending transfer.
                hasRequestedPermissions = false; // 重置标记
                checkLocationServiceForTransfer();
            } else {
                Log.d(TAG, "从设置返回，仍有权限未授予");
            }
        }
    }

    /**
     * Returns the isConnected flag of the legacy TYPE_WIFI network entry.
     */
    public static boolean isWifiConnected2(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the isConnected flag of the legacy TYPE_WIFI network entry.
     */
    public static boolean isWifiConnected3(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the source text at the last index where ss equals key, or null when no element
     * matches.
     */
    public static String findStr1(CharSequence[] ss, CharSequence[] source, String key) {
        int len = ss.length;
        String sReturn = null;
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(key)) {
                sReturn = source[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * Returns the source text at the last index where ss equals key, or null when no element
     * matches.
     */
    public static String findStr2(CharSequence[] ss, CharSequence[] source, String key) {
        int len = ss.length;
        String sReturn = null;
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(key)) {
                sReturn = source[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * Returns the source text at the last index where ss equals key, or null when no element
     * matches.
     */
    public static String findStr3(CharSequence[] ss, CharSequence[] source, String key) {
        int len = ss.length;
        String sReturn = null;
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(key)) {
                sReturn = source[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * Returns the source text at the last index where ss equals key, or null when no element
     * matches.
     */
    public static String findStr(CharSequence[] ss, CharSequence[] source, String key) {
        int len = ss.length;
        String sReturn = null;
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(key)) {
                sReturn = source[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * Returns the source text at the last index where ss equals key, or null when no element
     * matches.
     */
    public static String findStr6(CharSequence[] ss, CharSequence[] source, String key) {
        int len = ss.length;
        String sReturn = null;
        for (int i = 0; i < len; i++) {
            if (ss[i].equals(key)) {
                sReturn = source[i].toString();
            }
        }
        return sReturn;
    }

    /**
     * For each peer, announces every existing file over UDP, records one outgoing ShareMessage per
     * file, and starts a TCP send thread with all the paths. It then opens ShareTransferActivity
     * on tab 1 every time, even when nothing was sent.
     */
    public void shareFile(String filePaths) {
        if (filePaths != null && !filePaths.equals("") && filePaths.length() > 0) {
            for (int j = 0; j < infos.size(); j++) {
                if (j != 0) { //过滤自己
                    // Paths are split on NUL. A single path with no separator gives a one-element
                    // array.
                    String[] files = filePaths.split("\0");
                    //发送协议
                    IpMessageProtocol msg = new IpMessageProtocol();
                    // 版本号
                    msg.setVersion("1");
                    // 命令字
                    msg.setCommandNo(2097184);
                    // 用户名
                    msg.setSenderName(selfName);
                    // 主机名
                    msg.setSenderHost(selfGroup);

                    // Each existing file adds "0:name:hexLength:hexModified:1:" followed by byte
                    // 7. Example: a 1024-byte "a.jpg" gives "0:a.jpg:400:<hex time>:1:" and then
                    // the separator. Missing files add nothing.
                    StringBuffer sb = new StringBuffer(); // 文件信息
                    for (String filePath : files) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // 文件ID
                            sb.append("0");
                            sb.append(":");
                            // 文件的名称
                            sb.append(file.getName() + ":");
                            // 文件的长度
                            sb.append(Long.toHexString(file.length()) + ":");
                            // 最后修改时间
                            sb.append(Long.toHexString(file.lastModified()) + ":");
                            // 文件类型
                            sb.append(1 + ":");
                            // 分隔符
                            sb.append(new String(new byte[]{7}));
                            // The id is one more than the number of stored records when queried.
                            // The record goes to the front of shareMessages and into the database,
                            // which the 252 and 255 cases later update by path.
                            List<ShareMessage> list = dbManager.queryMessageList();
                            ShareMessage message = new ShareMessage();
                            message.setId((long) (list.size() + 1));
                            message.setFileName(file.getName());
                            message.setFilePath(file.getAbsolutePath());
                            message.setFileSize(file.length());
                            message.setShareUser(infos.get(j).getAlias());
                            message.setShareStatus(1);
                            message.setShareTime(DateUtils.getStringDate());
                            message.setSchedule(0);
                            message.setFileType(FileManager.getFileTypeStr(file.getAbsolutePath()));
                            message.setShareType(0);
                            shareMessages.add(0, message);
                            dbManager.insertMessage(message);
                        }
                    }
                    // The whole file list is wrapped in NUL characters on both sides to form the
                    // additional section.
                    msg.setAdditionalSection("\0" + sb.toString() + "\0");

                    InetAddress desAddress = null;
                    try {
                        desAddress = InetAddress.getByName(infos.get(j).getIp());
                    } catch (UnknownHostException e) {
                        Log.e("MyFeiGeChatActivity", "发送地址有误");
                    }

                    // Nothing is sent to a peer whose IP cannot be resolved, but that peer's
                    // records were already saved above.
                    if (desAddress != null) {
                        if (files.length > 0) {
                            netThreadHelper.sendUdpData(msg.getProtocolString(), desAddress, NetThreadHelper.PORT);// 发送消息
                            // 启动保活前台服务
                            try { TransferKeepAliveService.start(mContext); } catch (Throwable ignored) {}
                            // The keep-alive service is started before the thread. The thread gets
                            // every split path, including any that did not exist and so were left
                            // out of the announcement.
                            new Thread(new NetTcpFileSendThread(files)).start();// 启动发送文件的线程
                        }
                    }
                }
            }
        }
        // Passes the same infos list and selects tab index 1 in the transfer screen.
        Intent intent = new Intent(mContext, ShareTransferActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("users", (Serializable) infos);
        intent.putExtras(bundle);
        intent.putExtra("tab_index", 1);
        startActivity(intent);
    }


    /**
     * Builds the announcement and records from appInfos, naming each file "<app name>.apk". The
     * TCP thread, however, gets filePaths split on NUL, so both inputs must describe the same APKs
     * in the same order.
     */
    public void shareApkFile(String filePaths, List<AppInfo> appInfos) {
        if (appInfos != null && appInfos.size() > 0) {
            for (int j = 0; j < infos.size(); j++) {
                if (j != 0) { //过滤自己
                    //发送协议
                    IpMessageProtocol msg = new IpMessageProtocol();
                    // 版本号
                    msg.setVersion("1");
                    // 命令字
                    msg.setCommandNo(2097184);
                    // 用户名
                    msg.setSenderName(selfName);
                    // 主机名
                    msg.setSenderHost(selfGroup);

                    // filePaths must be non-null whenever a peer exists, since split is called on
                    // it with no check.
                    String[] files = filePaths.split("\0");
                    StringBuffer sb = new StringBuffer(); // 文件信息
                    // Only apps whose file exists on disk are announced and recorded, as in
                    // shareFile.
                    for (AppInfo appInfo : appInfos) {
                        String path = appInfo.getFilePath();
                        String name = appInfo.getAppName();
                        File file = new File(path);
                        String filename = name + ".apk";
                        if (file.exists()) {
                            // 文件ID
                            sb.append("0");
                            sb.append(":");
                            // 文件的名称
                            sb.append(filename + ":");
                            // 文件的长度
                            sb.append(Long.toHexString(file.length()) + ":");
                            // 最后修改时间
                            sb.append(Long.toHexString(file.lastModified()) + ":");
                            // 文件类型
                            sb.append(1 + ":");
                            // 分隔符
                            sb.append(new String(new byte[]{7}));

                            // The record keeps the real APK path but uses the display name plus
                            // ".apk" as its file name.
                            List<ShareMessage> list = dbManager.queryMessageList();
                            ShareMessage message = new ShareMessage();
                            message.setId((long) (list.size() + 1));
                            message.setFileName(filename);
                            message.setFilePath(file.getAbsolutePath());
                            message.setFileSize(file.length());
                            message.setShareUser(infos.get(j).getAlias());
                            message.setShareStatus(1);
                            message.setShareTime(DateUtils.getStringDate());
                            message.setSchedule(0);
                            message.setFileType(FileManager.getFileTypeStr(file.getAbsolutePath()));
                            message.setShareType(0);
                            shareMessages.add(0, message);
                            dbManager.insertMessage(message);
                        }
                    }
                    // Uses the same NUL framing as shareFile.
                    msg.setAdditionalSection("\0" + sb.toString() + "\0");

                    InetAddress desAddress = null;
                    try {
                        desAddress = InetAddress.getByName(infos.get(j).getIp());
                    } catch (UnknownHostException e) {
                        Log.e("MyFeiGeChatActivity", "发送地址有误");
                    }

                    if (desAddress != null) {
                        if (files.length > 0) {
                            // files.length is at least 1 for any non-null filePaths, so this runs
                            // whenever the address resolves.
                            netThreadHelper.sendUdpData(msg.getProtocolString(), desAddress, NetThreadHelper.PORT);// 发送消息
                            // 启动保活前台服务
                            try { TransferKeepAliveService.start(mContext); } catch (Throwable ignored) {}
                            // The send thread gets the paths from filePaths, not from appInfos.
                            new Thread(new NetTcpFileSendThread(files)).start();// 启动发送文件的线程
                        }
                    }
                }
            }
        }
        // The transfer screen opens on tab 1 even when appInfos was empty and nothing was sent.
        Intent intent = new Intent(mContext, ShareTransferActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("users", (Serializable) infos);
        intent.putExtras(bundle);
        intent.putExtra("tab_index", 1);
        startActivity(intent);
    }

    /**
     * Sends contact entries as "name:path:" plus byte 7 under a separate command number, with no
     * existence check. It uses UDP only: no TCP thread and no keep-alive service.
     */
    public void shareLinkMan(List<FileInfo> fileInfos) {
        if (fileInfos != null && fileInfos.size() > 0) {
            for (int j = 0; j < infos.size(); j++) {
                if (j != 0) { //过滤自己
                    //发送协议
                    IpMessageProtocol msg = new IpMessageProtocol();
                    // 版本号
                    msg.setVersion("1");
                    // 命令字
                    msg.setCommandNo(5242912);
                    // 用户名
                    msg.setSenderName(selfName);
                    // 主机名
                    msg.setSenderHost(selfGroup);

                    // Example: a contact named "Li" with path "/x" adds "Li:/x:" followed by byte
                    // 7 to the section.
                    StringBuffer sb = new StringBuffer(); // 联系人信息
                    for (FileInfo fileInfo : fileInfos) {
                        // 文件的名称
                        sb.append(fileInfo.getName() + ":");
                        // 文件的路径
                        sb.append(fileInfo.getPath() + ":");
                        // 分隔符
                        sb.append(new String(new byte[]{7}));

                        // Each record gets file type "linkman" and no file size, unlike the file
                        // records in shareFile.
                        List<ShareMessage> list = dbManager.queryMessageList();
                        ShareMessage message = new ShareMessage();
                        message.setId((long) (list.size() + 1));
                        message.setFileName(fileInfo.getName());
                        message.setFilePath(fileInfo.getPath());
                        message.setShareUser(infos.get(j).getAlias());
                        message.setShareStatus(1);
                        message.setShareTime(DateUtils.getStringDate());
                        message.setSchedule(0);
                        message.setFileType("linkman");
                        message.setShareType(0);
                        shareMessages.add(0, message);
                        dbManager.insertMessage(message);
                    }
                    // Uses the same NUL-wrapped section format as the file announcements.
                    msg.setAdditionalSection("\0" + sb.toString() + "\0");
                    InetAddress desAddress = null;
                    try {
                        desAddress = InetAddress.getByName(infos.get(j).getIp());
                    } catch (UnknownHostException e) {
                        Log.e("MyFeiGeChatActivity", "发送地址有误");
                    }
                    // An unresolved peer gets no message, but its records are already stored.
                    if (desAddress != null) {
                        netThreadHelper.sendUdpData(msg.getProtocolString(), desAddress, NetThreadHelper.PORT);// 发送消息
                    }
                }
            }
        }
        // Opens the transfer list on tab 1, as the file-sharing methods do.
        Intent intent = new Intent(mContext, ShareTransferActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("users", (Serializable) infos);
        intent.putExtras(bundle);
        intent.putExtra("tab_index", 1);
        startActivity(intent);
    }

    /**
     * 开始传输待传输的文件或联系人信息
     */
    private void startPendingFileTransfer() {
        // Android 15 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and above, a missing Wi-Fi or location permission holds the transfer back;
            // the pending fields stay set and the permission result starts it once granted.
            if (!hasAllRequiredPermissions()) {
                Log.w(TAG, "Android 15系统检测到权限不足，无法开始文件传输");
                Toast.makeText(this, "Android 15系统需要完整权限才能传输文件", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Contacts take priority: if both are pending, only the contacts go this time and the
        // paths stay set for a later call. MainActivity.clearPendingFiles runs on every call that
        // passes the API 35 check, even when nothing was pending.
        if (pendingFileInfos != null && !pendingFileInfos.isEmpty()) {
            // 传输联系人信息
            Log.d(TAG, "开始传输联系人信息，数量: " + pendingFileInfos.size());
            // Sent before clearing, so the contacts are delivered once and a later permission
            // result does not repeat them.
            shareLinkMan(pendingFileInfos);
            // 清空待传输信息
            pendingFileInfos = null;
        } else if (pendingFilePaths != null && !pendingFilePaths.isEmpty()) {
            // 传输文件
            Log.d(TAG, "开始传输文件: " + pendingFilePaths);
            shareFile(pendingFilePaths);
            // 清空待传输路径
            pendingFilePaths = null;
        }
        // 已开始传输，首页暂存的选择也一并清除
        MainActivity.clearPendingFiles();
    }

    /**
     * 检查是否拥有所有必需的权限（用于传输前检查）
     */
    private boolean hasAllRequiredPermissions() {
        // Returns false at the first missing permission other than fine location. Example: coarse
        // location and both Wi-Fi-state permissions granted with fine location denied gives true.
        for (String permission : wifiPermissions) {
            // Approximate location is enough, as in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && !Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                Log.d(TAG, "缺少权限: " + permission);
                return false;
            }
        }
        return true;
    }
}
