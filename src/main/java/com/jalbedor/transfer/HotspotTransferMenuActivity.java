/*
 * Shows a menu of three tappable cards, each of which opens its own activity: the receiver, the
 * sender, or the older combined hotspot transfer screen. It keeps no state, passes no extras and
 * waits for no result.
 */
package com.jalbedor.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;

/**
 * 热点传输菜单
 * 提供选择接收方、发送方或传统模式的菜单
 */
public class HotspotTransferMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById returns null until this
        // content view exists.
        setContentView(R.layout.activity_hotspot_transfer_menu);

        initViews();
    }

    private void initViews() {
        LinearLayout cardReceiver = findViewById(R.id.card_receiver);
        LinearLayout cardSender = findViewById(R.id.card_sender);
        LinearLayout cardTraditional = findViewById(R.id.card_traditional);

        // 接收方卡片点击事件
        cardReceiver.setOnClickListener(v -> {
            Intent intent = new Intent(this, ReceiverActivity.class);
            startActivity(intent);
        });

        // 发送方卡片点击事件
        cardSender.setOnClickListener(v -> {
            Intent intent = new Intent(this, SenderActivity.class);
            startActivity(intent);
        });

        // 传统模式卡片点击事件
        cardTraditional.setOnClickListener(v -> {
            Intent intent = new Intent(this, HotspotTransferActivity.class);
            startActivity(intent);
        });
    }
}
