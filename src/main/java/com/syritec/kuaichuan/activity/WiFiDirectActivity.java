/*
 * Builds a list of nearby phones from UDP messages delivered to processMessage and moves to the
 * share page either to send or to receive. bindView announces this phone; incoming announcements
 * are answered and listed, answers are listed, departures removed, and connection requests open a
 * dialog. Accepting opens the share page first and sends the acceptance 800 ms later, while
 * tapping a phone opens it with the files chosen earlier. The list holds one entry per IP.
 */
package com.syritec.kuaichuan.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.adapter.DeviceAdapter;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.net.NetThreadHelper;
import com.syritec.kuaichuan.utils.DeviceUtil;
import com.syritec.kuaichuan.utils.IpMessageProtocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 附近的手机：上线后列出应答的设备，也应答并列出随后上线的设备（只有打开此页的手机才会被列出）；
 * 点击一台即发起连接；对方发来的连接请求由用户接受或拒绝。
 */
public class WiFiDirectActivity extends KuaiChuanBaseActivity {
    private static final String TAG = "WiFiDirectActivity";
    private TextView tvHint;
    private DeviceAdapter deviceAdapter;
    /**
     * Backs the adapter; each change made in processMessage is followed by updateList.
     */
    private final List<UserInfo> devices = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_wifi_direct;
    }

    @Override
    public void initView() {
        tvHint = findViewById(R.id.tv_hint);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        RecyclerView rvDevices = findViewById(R.id.rv_devices);
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this, devices);
        // A tap goes straight to connect without any confirmation.
        deviceAdapter.setOnItemClickListener(this::connect);
        rvDevices.setAdapter(deviceAdapter);
    }

    @Override
    public void bindView() {
        // netThreadHelper comes from the base class; this announcement is what makes other open
        // pages answer and appear in the list.
        netThreadHelper.noticeOnline();
    }

    /**
     * 向选中的手机发起连接：分享页发出连接请求，并带上首页选好的文件
     */
    private void connect(UserInfo info) {
        Intent intent = new Intent(this, FileShareActivity.class);
        // connect passes 0 here, while accepting a request in askConnect passes 1.
        intent.putExtra("type", 0);
        intent.putExtra("info", info);
        // The chosen files pass through unchanged from this page's own intent; both extras are
        // null when it was opened without them.
        intent.putExtra("pendingFilePaths", getIntent().getStringExtra("filePaths"));
        intent.putExtra("pendingFileInfos", getIntent().getSerializableExtra("fileInfos"));
        startActivity(intent);
        // Finishing removes the list page, so going back from the share page does not return here.
        finish();
    }

    private void askConnect(final UserInfo user) {
        new AlertDialog.Builder(this)
                .setTitle("连接请求")
                .setMessage(user.getAlias() + " 请求连接，是否接受？")
                .setPositiveButton("接受", (dialog, which) -> {
                    Intent intent = new Intent(this, FileShareActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("info", user);
                    startActivity(intent);
                    finish();
                    // 分享页打开后再应答，它才收得到对方随后发来的确认（8）
                    new Handler(Looper.getMainLooper()).postDelayed(() -> reply(user, 6, "同意连接"), 800);
                })
                .setNegativeButton("拒绝", (dialog, which) -> reply(user, 7, "拒绝连接"))
                .setCancelable(false)
                .show();
    }

    private void reply(UserInfo user, int command, String text) {
        // A minimal message with this phone's model as sender name, sent straight to the peer's IP
        // on the shared UDP port.
        IpMessageProtocol ipmsg = new IpMessageProtocol();
        ipmsg.setVersion("1");
        ipmsg.setSenderName(DeviceUtil.getSystemModel());
        ipmsg.setSenderHost("android");
        ipmsg.setCommandNo(command);
        ipmsg.setAdditionalSection(text);
        try {
            netThreadHelper.sendUdpData(ipmsg.getProtocolString(), InetAddress.getByName(user.getIp()),
                    NetThreadHelper.PORT);
        } catch (UnknownHostException e) {
            Log.e(TAG, "发送地址有误");
        }
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 1: // 上线：本页应答后列出对方
                // The answer is sent first, then control falls into case 3 so both codes share the
                // same add step.
                reply((UserInfo) msg.obj, 3, "");
                // fall through
            case 3: // 上线应答
                UserInfo user = (UserInfo) msg.obj;
                // Removing by IP first keeps one entry per address; a phone that announces again
                // replaces its old row instead of adding a second.
                removeDevice(user.getIp());
                devices.add(user);
                break;
            case 2: // 下线
                removeDevice(((UserInfo) msg.obj).getIp());
                break;
            case 5: // 连接请求
                askConnect((UserInfo) msg.obj);
                // Returning skips the refresh because a request does not change the list.
                return;
            default:
                // Unknown codes also skip the refresh.
                return;
        }
        deviceAdapter.updateList(devices);
        // The hint follows the list after every add or removal, switching to the tap prompt once a
        // phone is listed.
        tvHint.setText(devices.isEmpty() ? "正在搜索附近的手机，请让对方也打开此页面" : "点击要连接的手机");
    }

    private void removeDevice(String ip) {
        // Iterating backwards lets remove(i) run without skipping the element that would slide
        // into slot i.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).getIp().equals(ip)) {
                devices.remove(i);
            }
        }
    }
}
