/*
 * Loads the plan list, shows each plan as a tappable row, keeps one selection and places an order
 * for it. selected is an index into priceList, and priceViews holds the row at the same index, so
 * the two lists must stay in step. Choosing a non-annual plan may bring up the annual
 * recommendation, and buying needs a token from either the stored offline token or the logged-in
 * user.
 */
package com.syritec.kuaichuan.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.bean.VipPrices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.R;
import com.syritec.kuaichuan.dialog.AnnualMemberRecommendDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 开通会员页：套餐列表、年度会员推荐、下单。
 * An order only starts the payment: the page stores "payment_pending", and MainActivity polls the user
 * info until the membership turns active. The page never sets the VIP state itself.
 */
public class MemberVipActivity extends AppCompatActivity {

    private LinearLayout llPrices;
    private Button btnBuy;
    /**
     * Kept in server order; priceViews.get(i) is always the row for priceList.get(i).
     */
    private final List<VipPrices.Prices> priceList = new ArrayList<>();
    private final List<TextView> priceViews = new ArrayList<>();
    /**
     * -1 until plans arrive, which buy treats as nothing chosen.
     */
    private int selected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_vip);
        llPrices = findViewById(R.id.ll_prices);
        btnBuy = findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        getVipPrices();
    }

    private void getVipPrices() {
        OkHttpUtils
                .get()
                .url("https://service.example/pay/GetVipPrices")
                .addParams("pkgname", AppUtils.getAppPackageName())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // After a failed load the list stays empty and selected stays -1, so buy
                        // keeps asking for a plan.
                        Toast.makeText(MemberVipActivity.this, "获取会员套餐失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        VipPrices prices = null;
                        try {
                            prices = GsonUtils.fromJson(response, VipPrices.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A reply that fails to parse, carries a code other than 200 or lacks data
                        // is treated the same as a network error.
                        if (prices == null || prices.getCode() != 200 || prices.getData() == null) {
                            Toast.makeText(MemberVipActivity.this, "获取会员套餐失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        showPrices(prices.getData());
                    }
                });
    }

    private void showPrices(List<VipPrices.Prices> prices) {
        // The row, the list entry and the click handler's captured index are all created in the
        // same iteration, which keeps index i aligned across them.
        for (int i = 0; i < prices.size(); i++) {
            final int index = i;
            VipPrices.Prices price = prices.get(i);
            TextView tv = new TextView(this);
            // formatPrice drops a trailing ".0", so 30.0 shows as ¥30 and 19.9 as ¥19.9.
            tv.setText(price.getGoodsName() + "  ¥" + formatPrice(price.getPriceNow()));
            tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 40, 0, 40);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                }
            });
            llPrices.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            priceList.add(price);
            priceViews.add(tv);
        }
        int annual = annualIndex();
        // The annual plan is preselected, otherwise the first; an empty list selects 0 with no
        // rows, which buy rejects as out of range.
        select(annual >= 0 ? annual : 0);
    }

    /**
     * Choosing a plan other than the annual one first recommends the annual plan; "升级" switches to
     * it, "取消" keeps the choice.
     */
    private void choose(final int index) {
        // The tapped plan is selected before the dialog opens, so "取消" only has to do nothing to
        // keep it.
        select(index);
        final int annual = annualIndex();
        // With no annual plan, or when the annual plan itself was tapped, no recommendation is
        // shown.
        if (annual < 0 || index == annual) {
            return;
        }
        new AnnualMemberRecommendDialog(this, new AnnualMemberRecommendDialog.OnDialogClickListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onUpgradeClick() {
                select(annual);
            }
        }, new ArrayList<>(priceList)).show();
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < priceViews.size(); i++) {
            // Every row is redrawn, so exactly one row is marked, or none when the index is out of
            // range.
            priceViews.get(i).setBackgroundColor(i == index ? Color.parseColor("#FFE0B2") : Color.WHITE);
            priceViews.get(i).setSelected(i == index);
        }
    }

    /** The annual plan: the first whose name has "年", as the recommendation dialog picks it. */
    private int annualIndex() {
        // Searches by name on each call; for example plans named "月度", "年度", "季度" give index 1.
        for (int i = 0; i < priceList.size(); i++) {
            String name = priceList.get(i).getGoodsName();
            if (name != null && name.contains("年")) {
                return i;
            }
        }
        return -1;
    }

    private void buy() {
        if (selected < 0 || selected >= priceList.size()) {
            Toast.makeText(this, "请选择会员套餐", Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored offline token is the default; a logged-in user's token replaces it when the
        // user record is present.
        String token = SharedPUtils.getString(this, "userOfflinetoken");
        if (SharedPUtils.getUserSuccess(this)) {
            UserBean.User user = SharedPUtils.getUserLogin(this);
            if (user != null) {
                token = user.getToken();
            }
        }
        // An empty token from both sources stops the order before any request is made.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until either callback runs, which blocks duplicate orders from
        // repeated taps.
        btnBuy.setEnabled(false);
        OkHttpUtils
                .post()
                .url("https://service.example/pay/CreateOrder")
                .addParams("token", token)
                .addParams("goodsId", priceList.get(selected).getGoodsId())
                .addParams("pkgname", AppUtils.getAppPackageName())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        btnBuy.setEnabled(true);
                        Toast.makeText(MemberVipActivity.this, "下单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        btnBuy.setEnabled(true);
                        // code stays 0 when the reply is not JSON, so it falls into the failure
                        // branch.
                        int code = 0;
                        try {
                            code = new JSONObject(response).optInt("code");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (code != 200) {
                            Toast.makeText(MemberVipActivity.this, "下单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored in SPUtils' default instance, so anything reading
                        // "payment_pending" must use that same store.
                        SPUtils.getInstance().put("payment_pending", true);
                        Toast.makeText(MemberVipActivity.this, "订单已创建，支付完成后会员自动开通", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * String.valueOf renders a whole double with ".0"; stripping it turns 30.0 into "30", while
     * "19.9" or "1.0E7" pass through unchanged.
     */
    private static String formatPrice(double price) {
        String text = String.valueOf(price);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
