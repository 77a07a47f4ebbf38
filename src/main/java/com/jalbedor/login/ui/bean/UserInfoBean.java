/*
 * Getter-only holder for the user-info answer. The times stay strings, so they must be parsed
 * before any comparison, for example with AppUtilsDevices.DateTimeSP. A missing detail gives null.
 */
package com.jalbedor.login.ui.bean;

/**
 * 用户信息（/user/GetUserInfo）的返回，时间格式 yyyy-MM-dd HH:mm:ss
 */
public class UserInfoBean {

    private Detail detail;

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {

        private String TokenExpired;
        private String VIPExpired;
        private String VIPLevelName;

        public String getTokenExpired() {
            return TokenExpired;
        }

        /**
         * 会员到期时间，非会员为空
         */
        public String getVIPExpired() {
            return VIPExpired;
        }

        public String getVIPLevelName() {
            return VIPLevelName;
        }
    }
}
