/*
 * Response wrapper whose data object carries three flags, exposed through getters only; nothing
 * here sets them.
 */
package com.syritec.kuaichuan.bean;

/**
 * 应用免费配置（/api/WifiTask/getAppUserIsFreeEncry 的返回）
 */
public class UserIsFreeBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Each flag is false until a value is assigned.
         */
        private boolean isLogin;
        private boolean isOpen;
        private boolean isShowicon;

        public boolean isLogin() {
            return isLogin;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public boolean isShowicon() {
            return isShowicon;
        }
    }
}
