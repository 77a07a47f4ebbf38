/*
 * Downloads announced files one at a time from a sender over TCP, opening a new connection for
 * each file. Each local copy gets a name that does not overwrite an existing file. run walks
 * fileInfos and tasks in step, so both lists must have the same length and order. Each entry is
 * sent back to the sender as the request line, and its hex size field decides how many bytes are
 * read. Progress and completion go to the app's global handler through
 * KuaiChuanBaseActivity.sendMessage.
 */
package com.syritec.kuaichuan.net;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.syritec.kuaichuan.base.KuaiChuanBaseActivity;
import com.syritec.kuaichuan.bean.ShareMessage;
import com.syritec.kuaichuan.service.TransferKeepAliveService;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 接收端：按顺序向发送端（TCP 2425）逐个取回公告中的文件，存入下载目录下的“快传”文件夹。
 * 进度发 254（obj {序号, 百分比}），每个文件收完发 253（obj {第几个, 总数}），arg1 为记录 id；
 * 收完的文件路径写进记录。某个文件失败时停止，记录停在传输中。
 */
public class NetTcpFileReceiveThread implements Runnable {
    private static final String TAG = "NetTcpFileReceive";
    private static final int TIMEOUT = 15000;

    private final String packetNo;
    private final String senderIp;
    private final List<String> fileInfos;
    private final List<ShareMessage> tasks;

    public NetTcpFileReceiveThread(String packetNo, String senderIp, List<String> fileInfos, List<ShareMessage> tasks) {
        this.packetNo = packetNo;
        this.senderIp = senderIp;
        this.fileInfos = fileInfos;
        this.tasks = tasks;
    }

    @Override
    public void run() {
        File dir = getSaveDir();
        int total = fileInfos.size();
        for (int i = 0; i < total; i++) {
            String entry = fileInfos.get(i);
            ShareMessage task = tasks.get(i);
            String[] parts = entry.split(":");
            // An entry has the form 0:name:hexSize:..., so parts[1] is the name and parts[2] the
            // size; for example "1f4" parses to 500 bytes. getName drops any directory part
            // carried in the name.
            File file = uniqueFile(dir, new File(parts[1]).getName());
            try {
                receive(entry, Long.parseLong(parts[2], 16), file, i, task.getId().intValue());
            } catch (IOException e) {
                Log.e(TAG, "文件接收失败: " + file.getName() + " " + e.getMessage());
                // The partly written file is removed so no truncated copy is left behind. The
                // keep-alive service is then stopped and the remaining files are skipped.
                file.delete();
                try {
                    TransferKeepAliveService.stop(Utils.getApp());
                } catch (Throwable ignored) {
                }
                return;
            }
            // This is set only after a full receive, so the task's path always points at a
            // complete file.
            task.setFilePath(file.getAbsolutePath());
            Message msg = new Message();
            msg.what = 253;
            msg.obj = new int[]{i + 1, total};
            msg.arg1 = task.getId().intValue();
            KuaiChuanBaseActivity.sendMessage(msg);
        }
    }

    private void receive(String entry, long size, File file, int index, int id) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(senderIp, NetThreadHelper.PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream request = socket.getOutputStream();
            // The request line is the packet number, a colon, then the entry exactly as it was
            // announced; the sender finds the file by this entry.
            request.write((packetNo + ":" + entry + "\n").getBytes(StandardCharsets.UTF_8));
            request.flush();
            InputStream in = socket.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int lastPercent = -1;
                while (done < size) {
                    // Never asks for more than the bytes still missing, so the loop stops exactly
                    // at size even if the stream has more data.
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                    if (read == -1) {
                        throw new EOFException("received " + done + " of " + size);
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: 32768 of 65536 bytes gives 50. The value 100 is held back until the
                    // file is closed. A size of 0 skips the loop entirely, so this division never
                    // runs with size 0.
                    int percent = (int) (done * 100 / size);
                    if (percent != lastPercent && percent < 100) {
                        postProgress(index, percent, id);
                        lastPercent = percent;
                    }
                }
            } finally {
                out.close();
            }
            // This is posted only after the output file is closed, so 100 means every byte has
            // been written.
            postProgress(index, 100, id);
        } finally {
            socket.close();
        }
    }

    private static void postProgress(int index, int percent, int id) {
        Message msg = new Message();
        msg.what = 254;
        msg.obj = new int[]{index, percent};
        msg.arg1 = id;
        KuaiChuanBaseActivity.sendMessage(msg);
    }

    private static File getSaveDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "快传");
        // Falls back to the app's own external downloads folder when the public folder can't be
        // created or isn't writable.
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return dir;
        }
        return Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * 同名文件已存在时改名为 “名称(1).扩展名” 等
     */
    public static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: if "a.txt" is taken, the loop tries "a(1).txt", then "a(2).txt". A name whose
        // only dot is its first character, such as ".bashrc", gets "(1)" added at the very end.
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + "(" + n + ")" + ext);
        }
        return file;
    }
}
