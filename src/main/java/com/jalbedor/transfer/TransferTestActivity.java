/*
 * Offers a test screen with three buttons that open the Wi-Fi Direct, Bluetooth and hotspot
 * transfer activities. Each click builds a fresh explicit intent, passes no data and waits for no
 * result.
 */
package com.jalbedor.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;

public class TransferTestActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the three findViewById calls below look up button
        // ids in it and would otherwise get null.
        setContentView(R.layout.activity_transfer_test);
        
        Button btnWifiDirect = findViewById(R.id.btn_wifi_direct);
        Button btnBluetooth = findViewById(R.id.btn_bluetooth);
        Button btnHotspot = findViewById(R.id.btn_hotspot);

        btnWifiDirect.setOnClickListener(v -> {
            Intent intent = new Intent(this, WifiDirectTransferActivity.class);
            startActivity(intent);
        });

        btnBluetooth.setOnClickListener(v -> {
            Intent intent = new Intent(this, BluetoothTransferActivity.class);
            startActivity(intent);
        });

        btnHotspot.setOnClickListener(v -> {
            Intent intent = new Intent(this, HotspotTransferActivity.class);
            startActivity(intent);
        });
    }
}
