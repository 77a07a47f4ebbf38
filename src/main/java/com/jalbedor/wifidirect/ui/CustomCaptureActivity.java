/*
 * Runs a barcode scan screen on top of the ZXing embedded CaptureActivity, using the layout's own
 * DecoratedBarcodeView and a prompt that the launching Intent may replace. Each decoded code
 * pauses the preview and is routed into onActivityResult. There it is parsed with IntentIntegrator
 * and checked by isValidQRCode through QRCodeUtils.parseConnectionInfo. A valid code is returned
 * as the SCAN_RESULT extra with RESULT_OK; an invalid one opens a non-cancelable error dialog. The
 * dialog's retry button resumes the paused preview, while its cancel button, the back arrow and
 * the Back key each finish with RESULT_CANCELED.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.jalbedor.R;

/**
 * 自定义扫码界面
 * 使用ZXing的DecoratedBarcodeView，添加自定义提示语
 */
public class CustomCaptureActivity extends CaptureActivity {

    /**
     * The scanner view found in initViews; initializeContent returns it, so the base class's
     * capture handling and this class's pause and resume calls act on the same view.
     */
    private DecoratedBarcodeView barcodeView;
    private ImageView ivBack;
    private TextView tvPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置自定义布局（在super.onCreate之前调用）
        setContentView(R.layout.activity_custom_capture);
        
        // 初始化视图控件
        initViews();
        
        // super.onCreate comes after setContentView and initViews because the base class gets its
        // scanner view from initializeContent, which returns barcodeView; called earlier, it would
        // get null.
        super.onCreate(savedInstanceState);
        // CaptureManager would hand every decoded code back unchecked. Decoded codes go through the
        // check in onActivityResult instead, with the preview paused until "重新扫描" resumes it.
        barcodeView.decodeContinuous(result -> {
            // Pausing first stops the camera from decoding more frames while the result is checked
            // and while any error dialog is open.
            barcodeView.pause();
            // The decoded result is wrapped in the same Intent shape a normal IntentIntegrator
            // scan returns, so parseActivityResult below reads it with no separate code path.
            onActivityResult(IntentIntegrator.REQUEST_CODE, RESULT_OK,
                    CaptureManager.resultIntent(result, null));
        });
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        ivBack = findViewById(R.id.iv_back);
        tvPrompt = findViewById(R.id.tv_prompt);
        
        // 返回按钮点击事件
        ivBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        
        // 设置提示语（可以通过Intent参数传入自定义提示语）
        String customPrompt = getIntent().getStringExtra("SCAN_PROMPT");
        // A SCAN_PROMPT extra replaces the default text; when the extra is absent getStringExtra
        // gives null and the default prompt is used.
        if (customPrompt != null) {
            tvPrompt.setText(customPrompt);
        } else {
            // 默认提示语
            String prompt = "请扫描" + "闪传" + "生成的二维码\n\n" +
                    "对方在\"闪传 > 传送文件 > 我要发送\"中，" +
                    "点击底部头像，生成二维码。";
            tvPrompt.setText(prompt);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is consumed here, so leaving this way reports RESULT_CANCELED instead of going
        // through the base class's key handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected DecoratedBarcodeView initializeContent() {
        // Hands back the view already inflated by setContentView; this depends on onCreate
        // assigning barcodeView before super.onCreate runs.
        return barcodeView;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理 IntentIntegrator 扫码结果（本页解码的结果也从这里校验）
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result =
                    IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A result with null contents, such as a cancelled scan, closes the screen as
            // cancelled instead of showing the format error.
            if (result != null && result.getContents() != null) {
                String scannedContent = result.getContents();
                // 校验二维码格式
                if (isValidQRCode(scannedContent)) {
                    Intent resultIntent = new Intent();
                    // The raw scanned text is returned unchanged, not the parsed ConnectionInfo.
                    resultIntent.putExtra("SCAN_RESULT", scannedContent);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    // 二维码格式不正确，显示错误提示
                    showQRCodeError("二维码格式不正确，请扫描互传生成的二维码");
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
    
    /**
     * 校验二维码是否有效
     */
    private boolean isValidQRCode(String qrContent) {
        // Blank input such as "   " fails before any parsing is tried.
        if (qrContent == null || qrContent.trim().isEmpty()) {
            return false;
        }
        
        // Any exception thrown while parsing malformed content is caught below and counted as
        // invalid, so a bad code never crashes the scan screen.
        try {
            // 解析二维码内容
            com.jalbedor.wifidirect.utils.QRCodeUtils.ConnectionInfo connectionInfo = 
                    com.jalbedor.wifidirect.utils.QRCodeUtils.parseConnectionInfo(qrContent);
            
            // 检查解析结果
            if (connectionInfo == null) {
                return false;
            }
            
            // 检查必要字段
            if (connectionInfo.deviceName == null || connectionInfo.deviceName.trim().isEmpty() ||
                    connectionInfo.ipAddress == null || connectionInfo.ipAddress.trim().isEmpty() ||
                    connectionInfo.port <= 0 || connectionInfo.port > 65535) {
                // Rejected when the device name or IP is blank or the port is outside 1 to 65535;
                // port 0 or 70000 fails, while a nonblank name and IP with port 8080 passes.
                return false;
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 显示二维码错误提示
     */
    private void showQRCodeError(String message) {
        // setCancelable(false) means the dialog can only be left through its two buttons.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("二维码错误")
                .setMessage(message)
                .setPositiveButton("重新扫描", null)
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create();
        
        // show() must come before getButton, because an AlertDialog creates its buttons only when
        // shown; getButton would return null earlier.
        dialog.show();
        
        // Setting the button listener directly replaces the dialog's automatic dismissal, which is
        // why each handler calls dismiss itself.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            // 重新扫描：恢复预览
            if (barcodeView != null) {
                // Resuming undoes the pause made when the code was decoded, so scanning continues
                // in the same activity.
                barcodeView.resume();
            }
        });
        
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            setResult(RESULT_CANCELED);
            finish();
        });
        
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(R.color.colorPrimary));
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(R.color.gray_deep));
    }
}
