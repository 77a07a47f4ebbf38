/*
 * Getter-only holder for the VIP price list: a status code and one Prices entry per plan, with its
 * id, name and current price. data is null when the answer has none, so readers check it before
 * use.
 */
package com.jalbedor.login.ui.bean;

import java.util.List;

/**
 * 会员套餐价格（计费服务 /pay/GetVipPrices 的返回）
 */
public class VipPrices {

    private int code;
    private List<Prices> data;

    public int getCode() {
        return code;
    }

    public List<Prices> getData() {
        return data;
    }

    /**
     * 一个会员套餐
     */
    public static class Prices {

        private String goodsId;
        private String goodsName;
        private double priceNow;

        public String getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public double getPriceNow() {
            return priceNow;
        }
    }
}
