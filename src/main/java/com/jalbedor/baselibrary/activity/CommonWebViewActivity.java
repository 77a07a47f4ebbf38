/*
 * Reads its two extras in the BaseActivity hooks: initView sets the title and prepares the
 * WebView, initData loads the page, and back presses walk the page history before closing the
 * activity. All hooks share the webView field, which is destroyed with the activity.
 */
package com.jalbedor.baselibrary.activity;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbedor.R;

/**
 * Shows the page of the "url" extra, with the "title" extra in the top bar.
 */
public class CommonWebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected int getLayout() {
        return R.layout.common_activity_webview;
    }

    @Override
    protected void initView() {
        TextView tvTitle = findViewById(R.id.tv_web_title);
        tvTitle.setText(getIntent().getStringExtra("title"));
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        // A missing or empty "url" extra leaves the page blank; the title is still shown.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void initListener() {
        ImageView ivBack = findViewById(R.id.iv_web_back);
        ivBack.setOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
