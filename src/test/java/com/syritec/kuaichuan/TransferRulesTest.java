package com.syritec.kuaichuan;

import static com.syritec.kuaichuan.TransferPeer.entry;
import static com.syritec.kuaichuan.TransferPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;

import com.blankj.utilcode.util.SPUtils;
import com.syritec.kuaichuan.activity.FileShareActivity;
import com.syritec.kuaichuan.activity.WiFiDirectActivity;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.db.DBManager;
import com.syritec.kuaichuan.dialog.FileDialog;
import com.syritec.kuaichuan.utils.IpMessageProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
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
        byte[] content = TransferJobsTest.bytes(5000);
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
        FileShareActivity share = peer.openShare(0, null);
        peer.expect(5);
        peer.send(7, "拒绝连接");
        waitFor(() -> "对方忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(share::isFinishing);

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
}
