/*
 * Lets the user pick files and streams them over TCP to the peer's transfer service; with no peer
 * address yet, it hands the selection to the QR-code page and waits for an intent to bring it
 * back. readConnection merges the address and file list from whichever intent started or resumed
 * the page, while onActivityResult replaces the list from the picker. send snapshots both and runs
 * sendFiles on a worker thread. On the wire there is a file count, then a UTF name, a length and
 * the raw bytes for each file, and finally the peer's int reply.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;
import com.jalbedor.wifidirect.service.WifiDirectTransferService;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 文件选择页面
 * 选择要发送的文件；已连接时发往对方的传输服务，未连接时打开二维码页面等待对方扫码
 */
public class FileSelectionActivity extends AppCompatActivity {

    /**
     * Request code that tells the picker's result apart from any other result in onActivityResult.
     */
    private static final int REQUEST_SELECT_FILES = 1001;

    private TextView tvDeviceName;
    private TextView tvSelectedFiles;
    private TextView tvStatus;

    /**
     * Files in the order they are shown and sent; both the picker result and a returned selection
     * clear the list before refilling it, so it is replaced whole rather than appended to.
     */
    private final ArrayList<Uri> selectedFiles = new ArrayList<>();
    /**
     * Peer IP kept across intents: an intent without the address extra leaves the stored one in
     * place, so once set the page stays connected for its lifetime.
     */
    private String deviceAddress;
    /**
     * Only read and written on the main thread, in send and in the runOnUiThread block, so no
     * locking is needed.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selection);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        tvDeviceName = findViewById(R.id.tv_device_name);
        tvSelectedFiles = findViewById(R.id.tv_selected_files);
        tvStatus = findViewById(R.id.tv_status);
        findViewById(R.id.btn_select_files).setOnClickListener(v -> selectFiles());
        findViewById(R.id.btn_send).setOnClickListener(v -> send());

        readConnection(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that first
        // created the page.
        setIntent(intent);
        readConnection(intent);
    }

    /**
     * 读取连接信息和选中的文件（二维码页面连接成功后带回）
     */
    private void readConnection(Intent intent) {
        String address = intent.getStringExtra("connected_device_address");
        if (address != null) {
            deviceAddress = address;
        }
        // An absent extra leaves the current selection untouched; entries that are not Uri
        // instances are dropped silently.
        ArrayList<Parcelable> files = intent.getParcelableArrayListExtra("selected_files");
        if (files != null) {
            selectedFiles.clear();
            for (Parcelable file : files) {
                if (file instanceof Uri) {
                    selectedFiles.add((Uri) file);
                }
            }
        }
        String deviceName = intent.getStringExtra("connected_device_name");
        // The label depends on the stored address, not on this intent, so the page still shows as
        // connected when a later intent has no address; without a name the address itself is
        // shown.
        if (deviceAddress == null) {
            tvDeviceName.setText("未连接设备");
        } else {
            tvDeviceName.setText("已连接：" + (deviceName != null ? deviceName : deviceAddress));
        }
        showSelectedFiles();
    }

    private void showSelectedFiles() {
        StringBuilder names = new StringBuilder();
        for (Uri uri : selectedFiles) {
            // Each name costs one content-resolver query, so every redraw queries once per
            // selected file.
            names.append(getFileName(uri)).append('\n');
        }
        tvSelectedFiles.setText(selectedFiles.isEmpty() ? "未选择文件" : names.toString());
    }

    private void selectFiles() {
        // CATEGORY_OPENABLE restricts the picker to items openInputStream can read, which
        // sendFiles relies on; EXTRA_ALLOW_MULTIPLE lets several come back through ClipData.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_SELECT_FILES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results return before the clear, so the current selection
        // survives a cancelled pick.
        if (requestCode != REQUEST_SELECT_FILES || resultCode != RESULT_OK || data == null) {
            return;
        }
        selectedFiles.clear();
        // ClipData is used when present, otherwise the single data Uri; a result carrying neither
        // leaves the list empty.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                selectedFiles.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selectedFiles.add(data.getData());
        }
        showSelectedFiles();
    }

    private void send() {
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(deviceAddress)) {
            // 未连接：显示二维码，对方扫码连接后回到本页面
            Intent intent = new Intent(this, QRCodeConnectionActivity.class);
            // The list goes under the same "selected_files" key that readConnection reads, so the
            // QR page can hand back the same Uris.
            intent.putParcelableArrayListExtra("selected_files", new ArrayList<Parcelable>(selectedFiles));
            startActivity(intent);
            return;
        }
        // Checked after the QR branch, so repeated taps during a send are ignored while opening
        // the QR page is never blocked.
        if (isSending) {
            return;
        }
        isSending = true;
        tvStatus.setText("正在发送...");
        // Snapshots of the address and list keep the worker thread from reading fields the main
        // thread may change during the send.
        final String address = deviceAddress;
        final ArrayList<Uri> files = new ArrayList<>(selectedFiles);
        new Thread(() -> {
            String result;
            try {
                int count = sendFiles(address, files);
                result = "发送完成，共 " + count + " 个文件";
            } catch (IOException e) {
                e.printStackTrace();
                result = "发送失败: " + e.getMessage();
            }
            final String text = result;
            // Views are touched and isSending cleared on the main thread, on both the success and
            // the IOException path.
            runOnUiThread(() -> {
                isSending = false;
                tvStatus.setText(text);
                Toast.makeText(FileSelectionActivity.this, text, Toast.LENGTH_SHORT).show();
            });
        }, "WifiDirectSend").start();
    }

    /**
     * 按传输服务的格式发送文件，返回对方确认收到的文件数
     */
    private int sendFiles(String address, ArrayList<Uri> files) throws IOException {
        // try-with-resources closes the socket, and with it both of its streams, on every exit
        // including a thrown IOException.
        try (Socket socket = new Socket()) {
            // The connect times out after 10000 ms; no read timeout is set, so the final readInt
            // waits as long as the peer keeps the socket open.
            socket.connect(new InetSocketAddress(address, WifiDirectTransferService.PORT), 10000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The count goes first so the receiver knows how many name, length and body records
            // follow.
            out.writeInt(files.size());
            byte[] buffer = new byte[64 * 1024];
            for (Uri uri : files) {
                // The provider's size is written before the body and bounds the copy loop, so
                // exactly that many bytes are sent even if the stream holds more.
                long length = getFileSize(uri);
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("无法读取 " + getFileName(uri));
                }
                try (InputStream input = in) {
                    out.writeUTF(getFileName(uri));
                    out.writeLong(length);
                    long left = length;
                    while (left > 0) {
                        // Each read asks for at most the bytes still owed; for example a 150 KiB
                        // file is requested as 64, 64 and then 22 KiB, so the body length always
                        // matches the length written before it.
                        int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                        // A stream ending before the declared length is turned into an IOException
                        // rather than leaving the receiver short of bytes.
                        if (n < 0) {
                            throw new IOException("文件读取不完整");
                        }
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
            // The flush pushes out whatever the buffered stream still holds before waiting for the
            // reply; without it the last bytes might never leave and readInt would wait.
            out.flush();
            // The peer's count of files it received, which send reports to the user.
            return new DataInputStream(socket.getInputStream()).readInt();
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME; a null cursor, missing or null column, empty result or
     * any exception falls back to the Uri's last path segment, and to "file" when there is none.
     */
    private String getFileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            int index = cursor == null ? -1 : cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name = uri.getLastPathSegment();
        // new File(name).getName() strips any directory part left in the segment, e.g.
        // "primary:Download/a.txt" gives "a.txt".
        return name != null ? new File(name).getName() : "file";
    }

    /**
     * Same lookup pattern as getFileName but for SIZE; -1 is returned when the provider has no
     * value or the query fails.
     */
    private long getFileSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            int index = cursor == null ? -1 : cursor.getColumnIndex(OpenableColumns.SIZE);
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                return cursor.getLong(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
