package com.syritec.kuaichuan;

import static com.syritec.kuaichuan.TestHelpers.waitFor;
import static com.syritec.kuaichuan.TransferPeer.IP;
import static com.syritec.kuaichuan.TransferPeer.entry;
import static com.syritec.kuaichuan.TransferPeer.fetch;
import static com.syritec.kuaichuan.TransferPeer.layout;
import static com.syritec.kuaichuan.TransferPeer.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.MainActivity;
import com.syritec.kuaichuan.activity.ShareTransferActivity;
import com.syritec.kuaichuan.activity.WiFiDirectActivity;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.AppInfo;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.bean.UserInfo;
import com.syritec.kuaichuan.db.DBManager;
import com.syritec.kuaichuan.dialog.FileDialog;
import com.syritec.kuaichuan.utils.IpMessageProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private TransferPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = TransferPeer.open();
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void listsNearbyPhoneAndConnects() throws Exception {
        File photo = file("照片.jpg", 2_000);
        MainActivity.setPendingFilePaths(photo.getPath() + "\0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        peer.send(1, ""); // the main screen does not answer
        main.findViewById(R.id.ll_tab_transfer).performClick();
        WiFiDirectActivity page = next(WiFiDirectActivity.class);
        peer.expect(1);
        peer.send(1, "");
        peer.expect(3);
        RecyclerView devices = page.findViewById(R.id.rv_devices);
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        layout(devices);
        assertEquals(TransferPeer.NAME, ((TextView) devices.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        devices.getChildAt(0).performClick();

        Intent open = shadowOf(page).peekNextStartedActivity();
        assertEquals(photo.getPath() + "\0", open.getStringExtra("pendingFilePaths"));
        assertEquals(IP, ((UserInfo) open.getSerializableExtra("info")).getIp());
        FileShareActivity share = next(FileShareActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest ask = shadowOf(share).getLastRequestedPermission();
        shadowOf(share).grantPermissions(ask.requestedPermissions);
        share.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        assertEquals("权限已授予，文件传输功能正常", ShadowToast.getTextOfLatestToast());
        assertEquals("请求连接", peer.expect(5).getAdditionalSection());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the other user takes 3 s to accept
        peer.send(6, "同意连接");
        assertEquals("确认连接成功", peer.expect(8).getAdditionalSection());
        assertEquals(View.VISIBLE, share.findViewById(R.id.ll_connect).getVisibility());
        assertEquals(photo.getName(), peer.expect(2097184).getAdditionalSection().split(":")[1]);
        assertFalse(peer.passed.contains(3));

        next(ShareTransferActivity.class);
        main.findViewById(R.id.ll_tab_transfer).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(WiFiDirectActivity.class.getName(), again.getComponent().getClassName());
        assertNull(again.getStringExtra("filePaths"));
    }

    @Test
    public void sendsFilesAndAppToPeer() throws Exception {
        File a = file("照片 一.jpg", 150_000);
        File b = file("说明.txt", 3);
        File apk = file("base.apk", 70_000);
        FileShareActivity share = peer.openShare(0, a.getPath() + "\0" + b.getPath() + "\0");
        peer.expect(5);
        peer.send(6, "同意连接");
        peer.expect(8);
        IpMessageProtocol files = peer.expect(2097184);
        ShareTransferActivity records = next(ShareTransferActivity.class);
        share.shareApkFile(apk.getPath() + "\0", Collections.singletonList(new AppInfo("计算器", apk.getPath(), null)));
        IpMessageProtocol app = peer.expect(2097184);

        for (IpMessageProtocol announcement : new IpMessageProtocol[]{files, app}) {
            for (String entry : announcement.getAdditionalSection().replace("\0", "").split("\u0007")) {
                String[] f = entry.split(":");
                File source = f[1].equals(a.getName()) ? a : f[1].equals(b.getName()) ? b : apk;
                assertArrayEquals(Files.readAllBytes(source.toPath()),
                        fetch(announcement.getPacketNo(), entry, Long.parseLong(f[2], 16)));
            }
        }
        assertEquals("计算器.apk", app.getAdditionalSection().split(":")[1]);
        waitFor(() -> SPUtils.getInstance().getBoolean("trans_success") && "已完成 3/3".equals(summary(records, 1)));
    }

    @Test
    public void acceptsConnectionAndReceivesFiles() throws Exception {
        Robolectric.buildActivity(WiFiDirectActivity.class).setup();
        peer.expect(1);
        peer.send(5, "请求连接");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FileShareActivity share = next(FileShareActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        peer.expect(6);
        peer.send(8, "确认连接成功");
        waitFor(() -> share.findViewById(R.id.ll_connect).getVisibility() == View.VISIBLE);

        Map<String, byte[]> files = new HashMap<>();
        files.put("图片.jpg", bytes(120_000));
        files.put("说明.txt", "你好".getBytes(StandardCharsets.UTF_8));
        peer.serve(files);
        peer.send(2097184, "\0" + entry("图片.jpg", 120_000) + entry("说明.txt", 6) + "\0");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FileDialog);
        FileDialog dialog = (FileDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否接收来自 对方手机 的 2 个文件？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_affirm).performClick();

        waitFor(() -> DBManager.getInstance(share).queryMessageList().stream().allMatch(m -> m.getShareStatus() == 2));
        for (ShareMessage m : DBManager.getInstance(share).queryMessageList()) {
            assertArrayEquals(files.get(m.getFileName()), Files.readAllBytes(new File(m.getFilePath()).toPath()));
        }
        assertEquals(2, DBManager.getInstance(share).queryMessageList().size());
    }

    @Test
    public void recordsShowReceivedContactsWithProgress() throws Exception {
        FileShareActivity share = peer.openShare(1, null);
        share.findViewById(R.id.iv_record).performClick();
        ShareTransferActivity records = next(ShareTransferActivity.class);
        assertEquals(2, ((RecyclerView) records.findViewById(R.id.rv_devices)).getAdapter().getItemCount());

        peer.send(5242912, "\0张三:13800000000:\u0007\0");
        waitFor(() -> "已完成 1/1".equals(summary(records, 0)));
        View receive = page(records, 0);
        assertEquals(100, ((ProgressBar) receive.findViewById(R.id.pb_total_progress)).getProgress());
        RecyclerView list = receive.findViewById(R.id.rv_transfer_list);
        layout(list);
        assertEquals("联系人 13800000000", ((TextView) list.getChildAt(0).findViewById(R.id.tv_file_size)).getText().toString());
        assertEquals("linkman", DBManager.getInstance(share).queryMessageList().get(0).getFileType());
        assertEquals("已完成 0/0", summary(records, 1));
    }

    @Test
    public void peerLeavingClosesBothPages() throws Exception {
        FileShareActivity share = peer.openShare(1, null);
        Map<String, byte[]> files = new HashMap<>();
        files.put("a.txt", bytes(10));
        peer.serve(files);
        peer.send(2097184, "\0" + entry("a.txt", 10) + "\0");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FileDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_affirm).performClick();
        ShareTransferActivity records = next(ShareTransferActivity.class);

        peer.send(9, "退出连接");
        waitFor(() -> records.isFinishing() && share.isFinishing());
        assertEquals("退出连接", peer.expect(9).getAdditionalSection());
        peer.expect(2);
    }

    @Test
    public void acceptanceWhileAskingForLocationSendsOnceApproximateLocationIsGranted() throws Exception {
        File a = file("a.txt", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileShareActivity.class).putExtra("type", 0)
                .putExtra("info", new UserInfo(IP, TransferPeer.NAME, "android")).putExtra("pendingFilePaths", a.getPath() + "\0");
        FileShareActivity share = Robolectric.buildActivity(FileShareActivity.class, intent).setup().get();
        peer.expect(5);
        peer.send(6, "同意连接");
        peer.expect(8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest ask = shadowOf(share).getLastRequestedPermission();
        shadowOf(share).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        int[] results = new int[ask.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = share.checkSelfPermission(ask.requestedPermissions[i]);
        }
        share.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
        assertEquals("a.txt", peer.expect(2097184).getAdditionalSection().split(":")[1]);
    }

    @Test
    public void pageWithoutPeerClosesWhileConnected() throws Exception {
        FileShareActivity share = Robolectric.buildActivity(FileShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileShareActivity.class).putExtra("type", 1)).setup().get();
        peer.send(8, "确认连接成功");
        waitFor(() -> share.findViewById(R.id.ll_connect).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.iv_close).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void recordsPageStaysCurrentAndComesBackAfterRecreation() throws Exception {
        FileShareActivity share = peer.openShare(1, null);
        share.findViewById(R.id.iv_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ShareTransferActivity> records = Robolectric.buildActivity(ShareTransferActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        share.finish();
        assertSame(records.get(), KuaiChuanBaseActivity.getCurrentActivity());

        record(1L, 1, null);
        records.recreate();
        List<Integer> counts = new ArrayList<>();
        for (Fragment page : records.get().getSupportFragmentManager().getFragments()) {
            counts.add(((RecyclerView) page.getView().findViewById(R.id.rv_transfer_list)).getAdapter().getItemCount());
        }
        assertEquals(Arrays.asList(1, 0), counts);
    }

    @Test
    public void wireFormatKeepsColonsAndChineseBothWays() {
        IpMessageProtocol out = new IpMessageProtocol();
        out.setVersion("1");
        out.setSenderName("小米:12 Pro");
        out.setSenderHost("android");
        out.setCommandNo(2097184);
        String section = "\0" + "0:报告：终稿.pdf:1f:18c:1:\u0007" + "\0";
        out.setAdditionalSection(section);
        String wire = out.getProtocolString();
        assertEquals("1:" + out.getPacketNo() + ":小米::12 Pro:android:2097184:" + section, wire);

        IpMessageProtocol in = new IpMessageProtocol(wire);
        assertEquals("小米:12 Pro", in.getSenderName());
        assertEquals("android", in.getSenderHost());
        assertEquals(2097184, in.getCommandNo());
        assertEquals(section, in.getAdditionalSection());
        assertEquals(out.getPacketNo(), in.getPacketNo());
        assertNotEquals(out.getPacketNo(), new IpMessageProtocol().getPacketNo());
    }

    @Test
    public void handlerTakesProgressAndCompletionCodes() throws Exception {
        FileShareActivity share = peer.openShare(1, null);
        ShareMessage sent = record(1L, 0, "/sdcard/a.jpg");
        ShareMessage received = record(2L, 1, null);

        post(252, new String[]{"/sdcard/a.jpg", "40"}, 0);
        assertEquals(40, sent.getSchedule());
        assertEquals(1, sent.getShareStatus());
        post(252, new String[]{"/sdcard/a.jpg", "100"}, 0);
        assertEquals(2, sent.getShareStatus());
        post(254, new int[]{0, 55}, 2);
        assertEquals(55, received.getSchedule());
        post(253, new int[]{1, 1}, 2);
        assertEquals(2, DBManager.getInstance(share).queryMessageList().get(1).getShareStatus());
        assertEquals("1个文件接受完成", ShadowToast.getTextOfLatestToast());
        KuaiChuanBaseActivity.sendEmptyMessage(255);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, SPUtils.getInstance().getBoolean("trans_success"));
    }

    @Test
    public void badSizeEntryIsSkippedAndRecordIdsFollowStoredOnes() throws Exception {
        FileShareActivity share = peer.openShare(1, null);
        DBManager.getInstance(share).insertMessage(new ShareMessage() {{ setId(1L); setFileName("旧.txt"); }});
        byte[] content = bytes(5000);
        peer.serve(Collections.singletonMap("好.txt", content));
        peer.send(2097184, "\0" + "0:坏.txt:zz:1:1:\u0007" + entry("好.txt", 5000) + "\0");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FileDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_affirm).performClick();

        waitFor(() -> DBManager.getInstance(share).queryMessageList().get(1).getShareStatus() == 2);
        List<ShareMessage> stored = DBManager.getInstance(share).queryMessageList();
        assertEquals(2, stored.size());
        assertEquals(0, stored.get(0).getShareStatus());
        assertEquals(Long.valueOf(2), stored.get(1).getId());
        assertEquals("好.txt", stored.get(1).getFileName());
        assertEquals(100, stored.get(1).getSchedule());
        assertArrayEquals(content, Files.readAllBytes(new File(stored.get(1).getFilePath()).toPath()));
    }

    @Test
    public void refusedConnectionEndsBothWays() throws Exception {
        FileShareActivity share = peer.openShare(0, file("a.txt", 3).getPath() + "\0");
        peer.expect(5);
        peer.send(7, "拒绝连接");
        waitFor(() -> "对方忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(share::isFinishing);
        peer.expect(2);
        assertFalse(peer.passed.contains(2097184));

        Robolectric.buildActivity(WiFiDirectActivity.class).setup();
        peer.send(5, "请求连接");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("请求连接"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("拒绝连接", peer.expect(7).getAdditionalSection());
    }

    private static ShareMessage record(long id, int shareType, String path) {
        ShareMessage message = new ShareMessage();
        message.setId(id);
        message.setShareType(shareType);
        message.setFilePath(path);
        KuaiChuanBaseActivity.shareMessages.add(message);
        DBManager.getInstance(KuaiChuanBaseActivity.getCurrentActivity()).insertMessage(message);
        return message;
    }

    private static void post(int what, Object obj, int id) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = id;
        KuaiChuanBaseActivity.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View page(ShareTransferActivity records, int index) {
        ViewPager pager = records.findViewById(R.id.view_pager_record);
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    static String summary(ShareTransferActivity records, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) page(records, index).findViewById(R.id.tv_total_summary)).getText().toString();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes(size));
        return file;
    }
}
