/*
 * Shows a dialog that recommends the annual membership, using a price list that must be supplied
 * before the dialog is first shown. onCreate sizes the window and then calls initViews. initViews
 * picks the first annual item and the first monthly item by their goods names, fills in the price
 * and savings text, and wires both buttons. Each button notifies the optional listener and then
 * dismisses the dialog.
 */
package com.syritec.kuaichuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syritec.kuaichuan.R;
import com.jalbedor.login.ui.bean.VipPrices;

import java.util.List;

/**
 * 年度会员推荐对话框
 * 推荐升级到年度会员
 */
public class AnnualMemberRecommendDialog extends Dialog {

    /**
     * Optional callback; each button click checks it for null, so the dialog works without one.
     */
    private OnDialogClickListener listener;
    /**
     * Read only once, in initViews during onCreate, so later changes do not refresh an already
     * created dialog.
     */
    private List<VipPrices.Prices> priceList;

    /**
     * 对话框点击事件监听器
     */
    public interface OnDialogClickListener {
        void onCancelClick();
        void onUpgradeClick();
    }

    public AnnualMemberRecommendDialog(Context context) {
        super(context, R.style.dialog_style);
    }

    public AnnualMemberRecommendDialog(Context context, OnDialogClickListener listener) {
        super(context, R.style.dialog_style);
        this.listener = listener;
    }

    public AnnualMemberRecommendDialog(Context context, OnDialogClickListener listener, List<VipPrices.Prices> priceList) {
        super(context, R.style.dialog_style);
        this.listener = listener;
        this.priceList = priceList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_annual_member_recommend);
        
        // 设置对话框样式
        Window window = getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes 80% of the screen width; on a 1080 px wide screen, 1080 * 0.8 = 864
            // px.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Runs after setContentView, because the findViewById calls in initViews need the inflated
        // layout.
        initViews();
    }

    private void initViews() {
        Button btnCancel = findViewById(R.id.btn_cancel);
        Button btnUpgrade = findViewById(R.id.btn_upgrade);
        TextView tvAnnualPrice = findViewById(R.id.tv_annual_price);
        TextView tvSavePrice = findViewById(R.id.tv_save_price);

        // 设置年度会员和包月价格信息
        if (priceList != null && priceList.size() > 0) {
            VipPrices.Prices annualPrice = null;
            VipPrices.Prices monthlyPrice = null;
            
            // 查找年度和包月商品
            for (VipPrices.Prices price : priceList) {
                if (price != null && price.getGoodsName() != null) {
                    String goodsName = price.getGoodsName();
                    // The first name containing "年" becomes the annual item. A name containing
                    // both "年" and "月" can fill both slots.
                    if (annualPrice == null && goodsName.contains("年")) {
                        annualPrice = price;
                    }
                    if (monthlyPrice == null && goodsName.contains("月")) {
                        monthlyPrice = price;
                    }
                }
            }
            
            // 设置年度会员价格
            if (annualPrice != null) {
                // If no annual item is found, the text from the layout stays unchanged.
                tvAnnualPrice.setText("年度会员仅" + annualPrice.getPriceNow() + "元！");
            }
            
            // 计算并设置省钱金额
            if (annualPrice != null && monthlyPrice != null) {
                try {
                    double annualPriceValue = annualPrice.getPriceNow();
                    double monthlyPriceValue = monthlyPrice.getPriceNow();
                    // Worked example: monthly 20 and annual 168 give 20 * 12 = 240 and a saving of
                    // 240 - 168 = 72.
                    double monthlyTotalPrice = monthlyPriceValue * 12; // 包月12个月的价格
                    double savePrice = monthlyTotalPrice - annualPriceValue; // 省钱金额
                    
                    if (savePrice > 0) {
                        // 格式化显示省钱金额，去掉末尾的.0
                        String formattedSaveAmount = String.format("%.1f", savePrice);
                        if (formattedSaveAmount.endsWith(".0")) {
                            formattedSaveAmount = formattedSaveAmount.substring(0, formattedSaveAmount.length() - 2);
                        }
                        tvSavePrice.setText("现在充值立省" + formattedSaveAmount + "元！");
                    } else {
                        // 如果没有省钱金额，隐藏省钱提示
                        tvSavePrice.setVisibility(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // 设置按钮点击事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                // The listener runs before dismiss, so it still sees the dialog as showing.
                dismiss();
            }
        });

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpgradeClick();
                }
                dismiss();
            }
        });
    }

    /**
     * 设置监听器
     */
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置价格列表
     */
    public void setPriceList(List<VipPrices.Prices> priceList) {
        // Only has an effect if called before the first show, because onCreate reads the list
        // once.
        this.priceList = priceList;
    }
}
