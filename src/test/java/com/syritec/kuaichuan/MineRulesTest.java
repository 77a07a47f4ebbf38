/*
 * Checks two membership rules against fixed expectations: how expiry date strings compare with the
 * present, and what the annual-plan offer dialog shows for a pair of prices. Dates are made
 * relative to the current clock, so the checks hold whenever they run. Prices go through the same
 * JSON model the app parses, then into a shown dialog whose text views are read back.
 */
package com.syritec.kuaichuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.jalbedor.login.ui.bean.VipPrices;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.syritec.kuaichuan.dialog.AnnualMemberRecommendDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MineRulesTest {

    /**
     * Formats now plus the given days; days is a long, so the product stays in long range even for
     * 50 years.
     */
    private static String inDays(long days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + days * 24 * 3600 * 1000));
    }

    @Test
    public void pastNearAndFarExpiryDates() {
        // A date one day past counts for DateTimeSP, one in the near future does not, while
        // DateTimeSPYear holds only for a date about 50 years ahead.
        assertTrue(AppUtilsDevices.DateTimeSP(inDays(-1)));
        assertFalse(AppUtilsDevices.DateTimeSPYear(inDays(-1)));
        assertFalse(AppUtilsDevices.DateTimeSP(inDays(1)));
        assertFalse(AppUtilsDevices.DateTimeSPYear(inDays(365)));
        assertFalse(AppUtilsDevices.DateTimeSP(inDays(365 * 50)));
        assertTrue(AppUtilsDevices.DateTimeSPYear(inDays(365 * 50)));
    }

    private static AnnualMemberRecommendDialog recommend(String monthly, String annual) {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Prices are spliced into the JSON unquoted, so they are read as numbers, as the server's
        // reply would give them.
        VipPrices prices = GsonUtils.fromJson("{\"code\":200,\"data\":[{\"goodsName\":\"月度会员\",\"priceNow\":" + monthly
                + "},{\"goodsName\":\"年度会员\",\"priceNow\":" + annual + "}]}", VipPrices.class);
        AnnualMemberRecommendDialog dialog = new AnnualMemberRecommendDialog(activity, null, prices.getData());
        dialog.show();
        return dialog;
    }

    @Test
    public void annualPriceAndSavingText() {
        AnnualMemberRecommendDialog dialog = recommend("15", "98");
        assertEquals("年度会员仅98.0元！", ((TextView) dialog.findViewById(R.id.tv_annual_price)).getText().toString());
        // The expected saving is twelve monthly prices less the annual one: 12 × 15 − 98 = 82.
        assertEquals("现在充值立省82元！", ((TextView) dialog.findViewById(R.id.tv_save_price)).getText().toString());

        dialog = recommend("8", "96");
        assertEquals("年度会员仅96.0元！", ((TextView) dialog.findViewById(R.id.tv_annual_price)).getText().toString());
        // With 8 and 96 the saving is 12 × 8 − 96 = 0, and the saving line is expected to be
        // hidden instead of showing zero.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_save_price).getVisibility());
    }
}
