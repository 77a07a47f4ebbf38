/*
 * Getter-only holder for the phone login answer. UserLoginActivity accepts it only when code is
 * 200 and user is non-null, and then stores user through SharedPUtils.
 */
package com.jalbedor.login.ui.bean;

/**
 * 手机号登录（/user/Login）的返回
 */
public class UserBean {

    private int code;
    private User user;

    public int getCode() {
        return code;
    }

    public User getUser() {
        return user;
    }

    /**
     * 已登录的用户
     */
    public static class User {

        private String userid;
        private String token;

        public String getUserid() {
            return userid;
        }

        public String getToken() {
            return token;
        }
    }
}
