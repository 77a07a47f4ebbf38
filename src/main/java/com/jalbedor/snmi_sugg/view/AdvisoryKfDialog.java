package com.jalbedor.snmi_sugg.view;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the customer-service number.
 */
public class AdvisoryKfDialog {

    private final String kfNumber;

    public AdvisoryKfDialog(String kfNumber) {
        this.kfNumber = kfNumber;
    }

    public void showDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("咨询客服")
                .setMessage("客服号：" + kfNumber)
                .setPositiveButton("知道了", null)
                .show();
    }
}
